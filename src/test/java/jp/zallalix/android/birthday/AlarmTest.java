/*
 * Checks alarm registration and reminder notifications against Robolectric's shadow alarm and
 * notification managers. Tests store 9:30 reminders and register them by a boot broadcast or by
 * opening the main screen. They then compare the scheduled trigger dates with expected ones for
 * this year and next, dropping moments already past. Type 0 schedules nothing, 1 only the
 * birthday, and 2, 3 and 4 add a notice one, two and seven days earlier.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Reminders, and the alarm dates per notice type with their February rules. */
public class AlarmTest extends AppTest {
    final int year = LocalDate.now().getYear();

    @Before
    public void exactAlarmsAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Stores a top-level record born in 1990 with the given notice type at 9:30 and returns its id
     * for fire.
     */
    static int remind(String name, int month, int day, int type) throws Exception {
        MySecondBirthdayData data = birthday(name, 1990, month, day);
        data.setNotiftype(type);
        data.setNotiftime_h(9);
        data.setNotiftime_m(30);
        return store(data, "");
    }

    static void boot() {
        new OtherBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The alarm days for this year and next, as "M-d", left out where already past. */
    static Set<String> days(int... monthDays) {
        Set<String> days = new TreeSet<>();
        // Arguments come in year, month, day triples; (y, 3, 1) becomes "3-1/y" only if 9:30 that
        // day is still ahead.
        for (int i = 0; i < monthDays.length; i += 3) {
            LocalDateTime at = LocalDate.of(monthDays[i], monthDays[i + 1], monthDays[i + 2]).atTime(9, 30);
            if (at.isAfter(LocalDateTime.now())) {
                days.add(at.getMonthValue() + "-" + at.getDayOfMonth() + "/" + at.getYear());
            }
        }
        return days;
    }

    static Set<String> scheduled() {
        Set<String> days = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Each trigger time is read in the system zone, and every alarm must fall at 9:30.
            LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(alarm.getTriggerAtMs()), ZoneId.systemDefault());
            assertEquals(9, at.getHour());
            assertEquals(30, at.getMinute());
            days.add(at.getMonthValue() + "-" + at.getDayOfMonth() + "/" + at.getYear());
        }
        return days;
    }

    static boolean leap(int y) {
        return y % 4 == 0 && y % 100 != 0;
    }

    static void fire(int id, int kind) {
        // The id extra packs kind and record id as 100000 * kind + id, so kind 2 for id 7 gives
        // 200007.
        Intent fired = new Intent(RuntimeEnvironment.getApplication(), AlarmBroadcastReceiver.class)
                .putExtra("extra_int", 100000 * kind + id).putExtra("kind_id", kind);
        new AlarmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
    }

    @Test
    public void bootRegistersAndTheAlarmsNotify() throws Exception {
        int alice = remind("Alice", 6, 10, 2);
        remind("Bob", 7, 1, 0);
        int carol = remind("Carol", 8, 20, 1);
        boot();
        // Alice's type 2 yields June 10 and June 9, Carol's type 1 only August 20, and Bob's type
        // 0 nothing, each for this year and next.
        assertEquals(days(year, 6, 10, year + 1, 6, 10, year, 6, 9, year + 1, 6, 9, year, 8, 20, year + 1, 8, 20), scheduled());

        fire(alice, 2);
        fire(carol, 1);
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        Set<String> shown = new TreeSet<>();
        for (Notification notification : posted) {
            assertEquals("channel_1", notification.getChannelId());
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Kind 2 posts the day-before title and kind 1 the same-day title, both on channel_1.
        assertEquals(Set.of("[Reminder: birthday tomorrow] 🎂Alice's birthday, tomorrow.",
                "[Reminder: birthday today] 🎂Today is Carol's birthday."), shown);
    }

    @Test
    public void resumeRegisters() throws Exception {
        remind("Alice", 1, 1, 1);
        launch();
        // Opening the main screen registers alarms without any boot broadcast.
        assertEquals(days(year, 1, 1, year + 1, 1, 1), scheduled());
    }

    @Test
    public void february29() throws Exception {
        remind("Leap", 2, 29, 4);
        boot();
        List<Integer> dates = new ArrayList<>();
        for (int y = year; y <= year + 1; y++) {
            // A February 29 birthday falls on March 1 in a non-leap year, while the week-before
            // notice stays on February 22 either way.
            dates.addAll(List.of(y, leap(y) ? 2 : 3, leap(y) ? 29 : 1, y, 2, 22));
        }
        assertEquals(days(dates.stream().mapToInt(Integer::intValue).toArray()), scheduled());
    }

    @Test
    public void marchNoticesFollowFebruary() throws Exception {
        remind("March1", 3, 1, 3);
        remind("March5", 3, 5, 4);
        remind("March4", 3, 4, 2);
        boot();
        List<Integer> dates = new ArrayList<>();
        for (int y = year; y <= year + 1; y++) {
            // Two days before March 1 is February 28 in a leap year and 27 otherwise. A week
            // before March 5 is February 27 or 26, and the day before March 4 is March 3.
            dates.addAll(List.of(y, 3, 1, y, 2, leap(y) ? 28 : 27, y, 3, 5, y, 2, leap(y) ? 27 : 26, y, 3, 4, y, 3, 3));
        }
        assertEquals(days(dates.stream().mapToInt(Integer::intValue).toArray()), scheduled());
    }
}
