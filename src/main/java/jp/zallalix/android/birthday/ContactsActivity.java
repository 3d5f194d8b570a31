/*
 * Lets the user pick one contact and returns it to the calling screen. onCreate shows a spinner
 * dialog and starts a worker thread that reads every contact sorted by display name, looks up each
 * one's birthday event and photo, and appends a Contact per row to items. The worker then messages
 * handler, which runs on the main thread, dismisses the dialog and binds items to the ListView. A
 * row tap returns the name, birthday and photo with RESULT_OK and finishes. Leaving by back keeps
 * the RESULT_CANCELED set at the start of onCreate.
 */
package jp.zallalix.android.birthday;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends AppCompatActivity {
    private ListView list;
    /**
     * Static, so it is shared by every instance; onCreate creates and shows it and handler
     * dismisses whichever dialog was created last.
     */
    private static ProgressDialog waitDialog;

    /**
     * Written only by the worker thread and read by the adapter only after handler receives its
     * message, so the list is complete before it is shown.
     */
    List<Contact> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        //戻るの結果をセットしておく、ひとまず
        setResult(RESULT_CANCELED);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        list = findViewById(R.id.listContacts);

        //Progress表示
        ContactsActivity.waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(getApplicationContext().getString(R.string.load_contact));
        waitDialog.setMessage(getApplicationContext().getString(R.string.loading_contact));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
        //Thread(非同期処理の実施)
        Thread thread = new Thread(new Progress());
        // Started after the dialog is shown, so the spinner is visible for the whole load.
        thread.start();
    }

    private class Progress implements Runnable {

        @Override
        public void run() {
            //少し待ってから連絡先を読み込む
            try {
                // If the sleep is interrupted, LoadListData is skipped but the message below is
                // still sent, so the dialog closes and an empty list is shown.
                Thread.sleep(100);
                LoadListData();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sent outside the try, so the dialog is dismissed whether or not loading ran.
            handler.sendEmptyMessage(0);
        }
    }


    /**
     * A Handler built with no looper argument binds to the thread that constructs it; the activity
     * is constructed on the main thread, so handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            waitDialog.dismiss();
            LoadFin();
        }
    };

    private void LoadListData() {
        // Skips the query when items already has entries, so a second load would not add duplicate
        // rows.
        if (items.size() > 0) {
            return;
        }

        personToAllList();
    }

    private void LoadFin() {
        ContactAdapter adapter = new ContactAdapter(this, R.layout.listview_item, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ClickEvent());
    }

    class ClickEvent implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Contact item = (Contact) parent.getAdapter().getItem(position);
            Log.d("Name", item.getName());

            Intent intent = new Intent();
            intent.putExtra("name", item.getName());
            intent.putExtra("birth", item.getBirthday());
            // The bitmap is null for contacts with no readable photo; the receiver gets a null
            // extra then.
            intent.putExtra("bmp", item.getFaceimage());

            // Replaces the cancelled result set in onCreate.
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /*** 連絡先と誕生日を取得 ***/
    private void personToAllList() {
        // Column 0 of this cursor is the contact ID and column 1 the display name; the later
        // getString(0) and getString(1) calls rely on this order.
        Uri personUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        Cursor cursor = getContentResolver().query(
                personUri, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        String[] evProjection = new String[]
                {
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                };

        //stand it for : "vnd.android.cursor.item/contact_event"
        String EVENT_MIMETYPE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;

        String EVENT_TYPE = ContactsContract.CommonDataKinds.Event.TYPE;
        //stand it for : ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String TYPE_BIRTHDAY = String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);

        String AND = " AND ";
        while (cursor != null && cursor.moveToNext()) {

            // The three placeholders are filled in the same order by selection: contact ID, event
            // MIME type, then the birthday type code as text.
            String where_clause =
                    ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ? " +
                            AND +
                            ContactsContract.CommonDataKinds.Event.MIMETYPE + " = ? " +
                            AND +
                            EVENT_TYPE + " = ?";

            String[] selection = new String[3];
            selection[0] = cursor.getString(0);
            selection[1] = EVENT_MIMETYPE;
            selection[2] = TYPE_BIRTHDAY;


            ContentResolver resolver = getContentResolver();
            // One Data query per contact, returning only the event start date as column 0.
            Cursor evcursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    evProjection,
                    where_clause,
                    selection,
                    null);

            Bitmap bmp = null;
            String uid = cursor.getString(0);
            // The ID is parsed as a long to build the contact's URI; an IOException while reading
            // leaves bmp null.
            if (uid.length() > 0) {
                // The photo stream is closed once decoded.
                try (InputStream istr = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, Long.parseLong(uid)))) {
                    bmp = BitmapFactory.decodeStream(istr);
                } catch (IOException e) {
                }
            }

            // Only the first matching birthday row is used if a contact has several.
            if (evcursor != null && evcursor.moveToNext() == true) {
                String bday = evcursor.getString(0);

                // Only a 10-character value such as "1990-05-12" is kept; anything else, for
                // example a 7-character "--05-12" with no year, is stored as a null birthday.
                if(bday.length()!=10) {
                    //10バイト以外は列外とする
                    items.add(new Contact(cursor.getString(1), null, bmp));
                }
                else{
                    items.add(new Contact(cursor.getString(1), bday, bmp));
                }

            } else {
                //誕生日登録無しのひと
                items.add(new Contact(cursor.getString(1), null, bmp));
            }

            // Each event cursor is closed inside the loop, before the next contact is queried.
            if (evcursor != null)
                evcursor.close();
        }


        if (cursor != null)
            cursor.close();
    }

}
