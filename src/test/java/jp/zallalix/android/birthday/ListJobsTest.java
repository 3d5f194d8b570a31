/*
 * Drives the main list screen through adding entries, folders, edit mode, the entry dialog, the
 * age and time buttons, search and the countdown refresh. addBirthday goes through the add screen
 * just as a user would. storeFolder and store instead write records straight to the database.
 * Tests that seed this way do it before launch so the first load already shows the rows, and
 * folders() seeds after launch and then pauses and resumes the activity so the list reloads.
 * folderKey reads a folder's own key, which children then carry as their parent key.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

public class ListJobsTest extends AppTest {

    /**
     * month0 is zero-based, as DatePicker.updateDate takes it: (1990, 4, 7) means May 7, 1990.
     */
    void addBirthday(String name, int year, int month0, int day) {
        click(R.id.btnAdd);
        chooseItem(0);
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText(name);
        ((DatePicker) activity.findViewById(R.id.datePicker1)).updateDate(year, month0, day);
        click(R.id.buttonOK);
    }

    /**
     * A folder's key is what its children store as their parent, as the move check in
     * editModeDeleteAndMove compares.
     */
    static String folderKey(String name) {
        return stored(name).getMykeyfolder();
    }

    /**
     * An empty parent puts the folder at the top level, where it appears beside the root entries.
     */
    static void storeFolder(String name, String parent) throws Exception {
        MySecondBirthdayData folder = new MySecondBirthdayData();
        folder.setName(name);
        new MySecondDBAccess(RuntimeEnvironment.getApplication()).addNewBirthday(folder, 1, parent);
    }

    /** Lets the list's one-second timer redraw the rows. */
    static void tick() throws InterruptedException {
        // 1200 ms is longer than one timer period, so at least one redraw is due. idle then runs
        // the posted work before the caller reads the rows.
        Thread.sleep(1200);
        idle();
    }

    @Test
    public void addDirectly() {
        launch();
        addBirthday("Alice", 1990, 4, 7);
        addBirthday("Bob", 1985, 10, 20);
        assertTrue(titles().containsAll(Arrays.asList("Alice", "Bob")));
        assertEquals("1985", String.valueOf(stored("Bob").getBirth_year()));
        // birthnum is month times 100 plus day: the zero-based month 4 is May, so May 7 gives
        // 5*100+7 = 507.
        assertEquals(507, stored("Alice").getBirthnum());

        // An empty name is refused with msgNeedName and nothing is saved, so the database still
        // holds exactly the two records added above.
        addBirthday("", 2000, 0, 1);
        assertEquals(activity.getString(R.string.msgNeedName), message(dialog()));
        assertEquals(2, new MySecondDBAccess(activity).createBackupArray().size());
    }

    @Test
    public void folders() throws Exception {
        launch();
        click(R.id.btnAdd);
        // Item 2 of the add menu creates a folder, while item 0 creates a birthday.
        chooseItem(2);
        // OK on an empty folder name shows msgNeedFolderName and leaves the list empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msgNeedFolderName), message(dialog()));
        assertTrue(titles().isEmpty());

        click(R.id.btnAdd);
        chooseItem(2);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Family");
        press(DialogInterface.BUTTON_POSITIVE);
        // Friends is a second top-level folder. Carol and the subfolder Cousins are both filed
        // inside Family through its key.
        storeFolder("Friends", "");
        store(birthday("Carol", 1992, 3, 15), folderKey("Family"));
        storeFolder("Cousins", folderKey("Family"));
        // Pausing and resuming reloads the list, so the records written straight to the database
        // appear.
        controller.pause().resume();
        // The first toggle hides folder rows and the second shows them again, so the folder rows
        // with their counts are visible.
        menu(R.id.action_showfolders);
        menu(R.id.action_showfolders);
        // textCount counts the one entry in Family (Carol) and textFolderCount the one subfolder
        // (Cousins).
        assertEquals("1", ((TextView) row("Family").findViewById(R.id.textCount)).getText());
        assertEquals("1", ((TextView) row("Family").findViewById(R.id.textFolderCount)).getText());

        // Opening a folder titles the action bar with its name and turns on the up arrow.
        row("Family").performClick();
        idle();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Family", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Inside a folder, subfolders come before entries: Cousins is listed above Carol even
        // though Carol sorts first by name.
        assertEquals(Arrays.asList("Cousins", "Carol"), titles());
        // Going up returns to the root list, whose title is the app name again.
        activity.onSupportNavigateUp();
        idle();
        assertEquals(activity.getString(R.string.app_name), bar.getTitle());

        menu(R.id.editBirths);
        // Edit mode lists just the two top-level folders here, with Friends first, so one move up
        // on Family swaps them and one move down swaps them back.
        assertEquals(Arrays.asList("Friends", "Family"), titles());
        // A long press in edit mode opens the popup that holds move up, move down and rename.
        row("Family").performLongClick();
        clickPopupItem(activity.getString(R.string.move_up));
        assertEquals(Arrays.asList("Family", "Friends"), titles());
        row("Family").performLongClick();
        clickPopupItem(activity.getString(R.string.move_down));
        assertEquals(Arrays.asList("Friends", "Family"), titles());
        row("Friends").performLongClick();
        // Renaming keeps the row in its place, so the order only changes in name: Pals, Family.
        clickPopupItem(activity.getString(R.string.btnRename));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Pals");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Pals", "Family"), titles());
    }

    @Test
    public void editModeDeleteAndMove() throws Exception {
        // Seeded before launch: one folder holding Carol, and two root entries.
        storeFolder("Family", "");
        store(birthday("Carol", 1992, 3, 15), folderKey("Family"));
        store(birthday("Alice", 1990, 5, 7), "");
        store(birthday("Dave", 1980, 6, 15), "");
        launch();
        menu(R.id.editBirths);
        // Edit mode tints the list background lightred.
        assertEquals(ContextCompat.getColor(activity, R.color.lightred), ((ColorDrawable) list().getBackground()).getColor());

        // Trash with nothing selected shows msgNotSelectedBoth, and the help button shows
        // msgEditingHelp.
        click(R.id.buttonTopTrash);
        assertEquals(activity.getString(R.string.msgNotSelectedBoth), message(dialog()));
        click(R.id.buttonTopHatena);
        assertEquals(activity.getString(R.string.msgEditingHelp), message(dialog()));

        // A tap in edit mode selects the row instead of opening it, and checkImage marks the
        // selection.
        row("Alice").performClick();
        idle();
        assertEquals(View.VISIBLE, row("Alice").findViewById(R.id.checkImage).getVisibility());
        click(R.id.buttonTopShare);
        // Move opens the MOVE fragment, and back removes it entirely rather than just hiding it.
        clickPopupItem(activity.getString(R.string.move));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MOVE").isVisible());
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MOVE"));

        // Edit mode and the selection are set up again before the move screen is opened a second
        // time.
        menu(R.id.editBirths);
        row("Alice").performClick();
        click(R.id.buttonTopShare);
        clickPopupItem(activity.getString(R.string.move));
        // Family is the only folder, so the first text in the move grid is its name.
        TextView folder = find(activity.findViewById(R.id.gridMoveView), TextView.class);
        assertEquals("Family", folder.getText());
        ((View) folder.getParent()).performClick();
        idle();
        assertEquals("Family", activity.getSupportActionBar().getTitle());
        click(R.id.btnMoveTo);
        assertEquals(activity.getString(R.string.dlgMessageMove, "Family"), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, Alice's parent key equals Family's folder key, and the root list
        // holds only Family and Dave.
        assertEquals(folderKey("Family"), stored("Alice").getMykeyparent());
        assertEquals(Arrays.asList("Family", "Dave"), titles());

        menu(R.id.editBirths);
        // Deleting a selected folder also removes everything inside it. Of the four records
        // (Family, Carol, Alice and Dave), only Dave remains in the database.
        row("Family").performClick();
        click(R.id.buttonTopTrash);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Dave"), titles());
        assertEquals(1, new MySecondDBAccess(activity).createBackupArray().size());
    }

    @Test
    public void tapBirthday() throws Exception {
        // The id returned by store is used later to show that an edit updates the same record and
        // to schedule an alarm for it.
        int id = store(birthday("Alice", 1990, 5, 7), "");
        launch();
        // A tap outside edit mode opens the entry's dialog. Save writes the memo to the database.
        row("Alice").performClick();
        idle();
        assertEquals("Alice", ((TextView) dialog().findViewById(R.id.textName)).getText().toString());
        ((EditText) dialog().findViewById(R.id.editTextMemo)).setText("likes tea");
        dialog().findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("likes tea", stored("Alice").getMemo());

        row("Alice").performClick();
        idle();
        // The dialog is kept so that the test can later check it is still showing after the
        // confirmation.
        android.app.Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editTextMemo)).setText("changed");
        // Cancel with an unsaved memo change asks with edit_memo_noequals. The negative answer
        // keeps the edit dialog open.
        edit.findViewById(R.id.buttonCancel).performClick();
        idle();
        assertEquals(activity.getString(R.string.edit_memo_noequals), message(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isShowing());
        // Share starts a chooser that wraps the real share intent, carrying the countdown text and
        // a PNG.
        edit.findViewById(R.id.btn_share).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The day count varies with the current date, so the text is checked against a pattern.
        assertTrue(text, text.matches("🎂Alice's birthday: \\d+ days to go🎂#birthdayapp"));
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG goes out through the app's FileProvider authority, and the file behind it in
        // cache/share_cache must not be empty.
        assertEquals("jp.zallalix.android.birthday.fileprovider", png.getAuthority());
        assertTrue(new File(new File(activity.getCacheDir(), "share_cache"), png.getLastPathSegment()).length() > 0);

        row("Alice").performClick();
        idle();
        // Edit opens the add screen filled with the entry. Saving a new name keeps the same id, so
        // the record is updated rather than added again.
        dialog().findViewById(R.id.btn_edit).performClick();
        idle();
        EditText name = activity.findViewById(R.id.editTextTitle);
        assertEquals("Alice", name.getText().toString());
        name.setText("Alicia");
        click(R.id.buttonOK);
        assertEquals(id, stored("Alicia").getId());

        row("Alicia").performClick();
        idle();
        // The activity is recreated with the entry's dialog open, and the field must be refreshed
        // from the controller, or later calls would reach the destroyed instance.
        controller.recreate();
        activity = controller.get();
        idle();
        // Schedules an alarm for this id one minute ahead, so removing the entry can be seen
        // cancelling it.
        new MyAlarm(activity).alarmSetup(System.currentTimeMillis() + 60000, id, 1);
        row("Alicia").performClick();
        idle();
        // Remove asks first. The positive answer clears every scheduled alarm and deletes the
        // record.
        dialog().findViewById(R.id.btn_remove).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(stored("Alicia"));
    }

    @Test
    public void ageAndTimeToggles() throws Exception {
        storeFolder("Family", "");
        store(birthday("Alice", 1990, 5, 7), "");
        store(birthday("Carol", 1992, 3, 15), folderKey("Family"));
        launch();
        TextView age = row("Alice").findViewById(R.id.textHowold);
        // Age is off by default, and the row keeps its space as INVISIBLE.
        assertEquals(View.INVISIBLE, age.getVisibility());
        // Choosing item 0 and pressing OK turns ages on. After a tick the button reads age_s, the
        // row shows its age, and the choice is kept in PREF_SHOWAGE.
        click(R.id.btnAge);
        chooseItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        tick();
        assertEquals(activity.getString(R.string.age_s), ((TextView) activity.findViewById(R.id.btnAge)).getText().toString());
        assertEquals(View.VISIBLE, row("Alice").findViewById(R.id.textHowold).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(FirstFragment.PREF_SHOWAGE, false));

        // Inside a folder, the time button's choice is saved on the folder record (fixedage 1 on
        // Family), and the global PREF_SHOWTIME stays false.
        row("Family").performClick();
        idle();
        assertEquals(View.GONE, row("Carol").findViewById(R.id.textTime).getVisibility());
        click(R.id.btnTime);
        chooseItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        tick();
        assertEquals(View.VISIBLE, row("Carol").findViewById(R.id.textTime).getVisibility());
        assertEquals(1, stored("Family").getFixedage());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(FirstFragment.PREF_SHOWTIME, false));
    }

    @Test
    public void showFoldersAndSearch() throws Exception {
        storeFolder("Family", "");
        store(birthday("Carol", 1992, 3, 15), folderKey("Family"));
        store(birthday("Alice", 1990, 5, 7), "");
        store(birthday("Alan", 1991, 8, 1), "");
        launch();
        assertTrue(titles().contains("Family"));
        // One toggle hides folder rows and lists Carol among the root entries. The choice is saved
        // as showFolders false.
        menu(R.id.action_showfolders);
        assertFalse(titles().contains("Family"));
        assertTrue(titles().contains("Carol"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showFolders", true));

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("Al", false);
        // The query is not submitted, so the list filters as the text changes: "Al" matches Alice
        // and Alan, leaving 2 rows.
        idle();
        assertEquals(2, titles().size());
        assertFalse(titles().contains("Carol"));
    }

    @Test
    public void countdownRedrawsEverySecond() throws Exception {
        store(birthday("Alice", 1990, 5, 7), "");
        // commit writes the preference before launch, so the list starts with times shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FirstFragment.PREF_SHOWTIME, true).commit();
        launch();
        String before = ((TextView) row("Alice").findViewById(R.id.textTime)).getText().toString();
        // After one tick the time text must differ from its first value.
        tick();
        assertNotEquals(before, ((TextView) row("Alice").findViewById(R.id.textTime)).getText().toString());
    }
}
