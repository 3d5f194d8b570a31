/*
 * Checks how rows show the countdown, age and date for birthdays around today, then the move of a
 * version-1 database into the second table. Expected values are computed from today's date, so
 * each check holds on any run day. The h1500dp qualifier gives a tall screen, so the list lays out
 * every seeded row.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

/** The countdown and age rules, and the upgrade of a version-1 database. */
@Config(qualifiers = "h1500dp")
public class RulesTest extends AppTest {
    /**
     * Read once per test instance. Every expected value below is derived from this date.
     */
    final LocalDate today = LocalDate.now();

    /**
     * Unlike addBirthday's DatePicker, the month here is 1-based: getMonthValue gives 3 for March.
     */
    static MySecondBirthdayData on(String name, LocalDate date) {
        return birthday(name, 1990, date.getMonthValue(), date.getDayOfMonth());
    }

    String text(String row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /** The next Feb 29, or Mar 1 in a year that has none, from tomorrow on. */
    LocalDate nextFebruary29() {
        // March 1 minus one day is the 29th only in a leap year. From 2025 the loop checks Mar 1,
        // 2025, and a run on Feb 29, 2024 skips it, because the date must be strictly after today.
        for (int y = today.getYear(); ; y++) {
            LocalDate day = LocalDate.of(y, 3, 1).minusDays(1).getDayOfMonth() == 29 ? LocalDate.of(y, 2, 29) : LocalDate.of(y, 3, 1);
            if (day.isAfter(today)) {
                return day;
            }
        }
    }

    @Test
    public void countdownAndAge() throws Exception {
        LocalDate tomorrow = today.plusDays(1);
        store(on("Today", today), "");
        store(on("Tomorrow", tomorrow), "");
        store(on("Yesterday", today.minusDays(1)), "");
        // A Feb 29 birthday is counted to Feb 29 in leap years and to Mar 1 otherwise, as
        // nextFebruary29 computes.
        store(birthday("Leap", 1996, 2, 29), "");
        MySecondBirthdayData fixed = on("Fixed", tomorrow);
        fixed.setFixedage(1);
        fixed.setFixedtext("forever 17");
        store(fixed, "");
        MySecondBirthdayData noYear = on("NoYear", tomorrow);
        noYear.setNoyear(1);
        store(noYear, "");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FirstFragment.PREF_SHOWAGE, true).commit();
        launch();

        // Today's row shows the head text, the age (year minus 1990) and the tail text instead of
        // a day count.
        assertEquals(activity.getString(R.string.cd_todayisbirthdayAgeHead) + " " + (today.getYear() - 1990)
                + activity.getString(R.string.cd_todayisbirthdayAgeTail), text("Today", R.id.textDays));
        assertEquals("1", text("Tomorrow", R.id.textDays));
        // The next-age text uses the age turned tomorrow, for example 2025 - 1990 = 35.
        assertEquals(activity.getString(R.string.cd_nextage, tomorrow.getYear() - 1990), text("Tomorrow", R.id.textMade));
        // Yesterday's birthday is counted to the same date next year. On 2025-03-10 that is
        // 2026-03-09, which is 364 days away.
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(today, today.minusDays(1).plusYears(1))), text("Yesterday", R.id.textDays));
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(today, nextFebruary29())), text("Leap", R.id.textDays));
        // A fixed age shows its own text in place of the age and cd_nextnoage in place of the next
        // age.
        assertEquals("forever 17", text("Fixed", R.id.textHowold));
        assertEquals(activity.getString(R.string.cd_nextnoage), text("Fixed", R.id.textMade));
        // An entry without a year hides its age and shows its date as zero-padded MM/DD inside
        // cd_birth, for example 03/09.
        assertEquals(View.INVISIBLE, row("NoYear").findViewById(R.id.textHowold).getVisibility());
        assertEquals(activity.getString(R.string.cd_birth, String.format("%02d/%02d", tomorrow.getMonthValue(), tomorrow.getDayOfMonth())),
                text("NoYear", R.id.textDate));
        // Today's row comes first, and the three rows due tomorrow follow in the order in which
        // they were stored.
        assertEquals(List.of("Today", "Tomorrow", "Fixed", "NoYear"), titles().subList(0, 4));

        // The list reads the preference at start, so it is launched again. With times on,
        // tomorrow's row counts 0 whole days and shows the remaining hours, minutes and seconds.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(FirstFragment.PREF_SHOWTIME, true).commit();
        launch();
        assertEquals("0", text("Tomorrow", R.id.textDays));
        assertTrue(text("Tomorrow", R.id.textTime).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void version1DatabaseMovesToSecondTable() {
        // Both times are epoch milliseconds in the local zone, as a version-1 row holds them.
        long born = LocalDate.of(1980, 6, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long notify = LocalDate.of(2010, 1, 1).atTime(8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Arguments: name, birth time, birthnum 615 (June 15), notify time, and notify type 2.
        version1Database("Dave", born, 615, notify, 2);

        // The move splits the birth time into year, month and day and the notify time into hour
        // and minute, and keeps birthnum and the type.
        MySecondBirthdayData dave = stored("Dave");
        assertEquals(1980, dave.getBirth_year());
        assertEquals(6, dave.getBirth_month());
        assertEquals(15, dave.getBirth_day());
        assertEquals(615, dave.getBirthnum());
        assertEquals(8, dave.getNotiftime_h());
        assertEquals(30, dave.getNotiftime_m());
        assertEquals(2, dave.getNotiftype());
        // Moved rows get the icon icon_man1 and an empty parent, so they sit at the top level.
        assertEquals("icon_man1", dave.getIconfile());
        assertEquals("", dave.getMykeyparent());
        // After the move, the old birthday table is empty.
        try (Cursor old = MyDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select count(*) from birthday", null)) {
            old.moveToFirst();
            assertEquals(0, old.getInt(0));
        }
    }
}
