/*
 * Adds a birthday from the device contacts. A fake contacts provider supplies two people, and the
 * test grants the contacts permission when asked. It waits for ContactsActivity to list them,
 * picks the first, and passes its result back to MainActivity. It then checks the title field and
 * date picker.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A birthday taken from the contacts. */
public class ContactsTest extends AppTest {

    /** The device's contacts: Carol with a birthday, Eve without. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow whatever projection the caller asks for, so each row's values must
            // match its length and order.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[]{"1", "Carol"});
                cursor.addRow(new Object[]{"2", "Eve"});
            } else if (uri.equals(ContactsContract.Data.CONTENT_URI) && args[0].equals("1")) {
                cursor.addRow(new Object[]{"1992-03-15"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addFromContacts() throws Exception {
        // Registers the fake under the contacts authority so ContactsContract URIs resolve to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        launch();
        click(R.id.btnAdd);
        // Item 1 of the add dialog is the contacts choice, which asks for READ_CONTACTS first.
        chooseItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is recorded in the shadow before the callback runs, so the activity sees the
        // permission as held.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class, picker).setup();
        ListView list = contacts.get().findViewById(R.id.listContacts);
        // The list's adapter appears only after the contacts load, so this polls up to 50 times at
        // 50 ms, about 2.5 seconds.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        TextView birthday = list.getAdapter().getView(0, null, list).findViewById(R.id.textPersonBirthday);
        assertEquals("1992-03-15", birthday.getText().toString());
        // Tapping Carol's row sets the result and finishes the picker.
        list.performItemClick(null, 0, 0);
        assertTrue(contacts.get().isFinishing());

        // The picker's result intent is handed back to MainActivity as an activity result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(contacts.get()).getResultIntent());
        idle();
        assertEquals("Carol", ((EditText) activity.findViewById(R.id.editTextTitle)).getText().toString());
        DatePicker date = activity.findViewById(R.id.datePicker1);
        assertEquals(1992, date.getYear());
        // DatePicker months count from zero, so March reads 2.
        assertEquals(2, date.getMonth());
        assertEquals(15, date.getDayOfMonth());
    }
}
