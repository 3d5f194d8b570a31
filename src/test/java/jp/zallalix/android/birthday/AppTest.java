/*
 * Base for the Robolectric UI tests: it resets static state before each test and launches
 * MainActivity. Its helpers tap views, menus, dialog buttons and popup items, each followed by
 * draining the main looper. It also writes records straight through MySecondDBAccess, reads them
 * back by name, and can leave a schema version 1 database file. Row helpers read the title views
 * of the rows the RecyclerView has laid out.
 */
package jp.zallalix.android.birthday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives MainActivity as a user would: taps, dialogs, the list's rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Set by launch; helpers that tap or read views use these, so launch must come first.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void notFirstStart() throws Exception {
        // the sandbox outlives a test: drop the helper that holds the last test's database
        java.lang.reflect.Field db = MyDB.class.getDeclaredField("mInstance");
        // Reaching the field by reflection needs setAccessible, and passing null as the target
        // works because the field is static.
        db.setAccessible(true);
        db.set(null, null);
        // Purchases recorded by an earlier test are cleared from this static list.
        com.android.billingclient.api.BillingClient.OWNED_PURCHASES.clear();
        // a later start: the first-run dialog has been seen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("version_name", "2.2.11").commit();
    }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs main-looper tasks due within the next 300 ms, so posted work and short delays
        // finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest AlertDialog, whichever library made it. */
    static void press(int which) {
        Dialog d = dialog();
        // The two AlertDialog classes are unrelated types, each with its own getButton, so the
        // cast follows the actual class.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    static void chooseItem(int index) {
        // Only a platform AlertDialog is expected here; its shadow taps the list item at this
        // index.
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(index);
        idle();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the item with this title in the popup menu that is open. */
    static void clickPopupItem(String title) {
        idle();
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        // Window views are searched from the last added backwards, so the most recently opened
        // popup is tried first.
        for (int w = windows.size() - 1; w >= 0; w--) {
            android.widget.ListView menu = find(windows.get(w), android.widget.ListView.class);
            for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
                TextView text = find(menu.getChildAt(i), TextView.class);
                if (text != null && text.getText().toString().equals(title)) {
                    // performItemClick calls the list's item-click listener, passing the row's
                    // position as both position and id.
                    menu.performItemClick(menu.getChildAt(i), i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself or the first match among its descendants
        // in child order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void menu(int id) {
        // Sends the options-menu item with this id to the activity as if the user chose it.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static MySecondBirthdayData birthday(String name, int year, int month, int day) {
        MySecondBirthdayData data = new MySecondBirthdayData();
        data.setName(name);
        data.setBirth_year(year);
        data.setBirth_month(month);
        data.setBirth_day(day);
        // birthnum is month * 100 + day, so March 15 gives 315.
        data.setBirthnum(month * 100 + day);
        return data;
    }

    /** Stores a record as the settings screen does, under the given folder key. */
    static int store(MySecondBirthdayData data, String parent) throws Exception {
        MySecondDBAccess dba = new MySecondDBAccess(RuntimeEnvironment.getApplication());
        // The record is first added with no parent, then updated with the parent key under the
        // returned id.
        int id = dba.addNewBirthday(data, 0, "");
        data.setMykeyparent(parent);
        dba.updateBirthday(id, data);
        return id;
    }

    static MySecondBirthdayData stored(String name) {
        MySecondDBAccess dba = new MySecondDBAccess(RuntimeEnvironment.getApplication());
        for (MySecondBirthdayData data : dba.createBackupArray()) {
            if (data.getName().equals(name)) {
                return data;
            }
        }
        return null;
    }

    /** Leaves a birthdays.db of schema version 1, as the app's first release kept it. */
    static void version1Database(String name, long date, long birthnum, long notifdate, int notiftype) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("birthdays.db"), null);
        db.execSQL("CREATE TABLE birthday (_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, birthdaynum INTEGER,"
                + " notifdate INTEGER, notiftype INTEGER, iconfile TEXT, imagefile TEXT, style INTEGER, num0 INTEGER, str0 TEXT)");
        // One row is inserted with icon_man1 as icon and an empty image file; the name, dates and
        // notice type come from the arguments.
        db.execSQL("INSERT INTO birthday (name, date, birthdaynum, notifdate, notiftype, iconfile, imagefile, style, num0, str0)"
                + " VALUES (?, ?, ?, ?, ?, 'icon_man1', '', 0, 0, '')", new Object[]{name, date, birthnum, notifdate, notiftype});
        // The schema version is written into the file before closing, so the app's next open sees
        // version 1.
        db.setVersion(1);
        db.close();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.schedule_listview);
    }

    /** The rows on screen, each as the text of its title view. */
    List<String> titles() {
        // Only rows currently attached to the RecyclerView are read; a birthday row has textTitle
        // and a folder row has folderTitleView.
        idle();
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.textTitle);
            if (title == null) {
                title = row.findViewById(R.id.folderTitleView);
            }
            titles.add(title.getText().toString());
        }
        return titles;
    }

    View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            for (int id : new int[]{R.id.textTitle, R.id.folderTitleView}) {
                TextView t = row.findViewById(id);
                if (t != null && t.getText().toString().equals(title)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }
}
