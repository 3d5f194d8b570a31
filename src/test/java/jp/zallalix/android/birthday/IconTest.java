/*
 * Checks both ways an entry gets its picture through the chooser screen: a built-in icon for one
 * new entry and a photo file for another. Each entry is then saved and read back from the
 * database. openIconScreen starts a new birthday, names it and taps the icon button, then returns
 * the intent that the main activity fired, so the chooser can be built from that same intent. The
 * chooser runs as a separately built activity, so its result intent is handed back to the main
 * activity with receiveResult before OK is pressed.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import jp.zallalix.android.birthday.settings.BGSelectActivity;

/** An icon or a photo for an entry, chosen on BGSelectActivity. */
public class IconTest extends AppTest {

    Intent openIconScreen(String name) {
        click(R.id.btnAdd);
        chooseItem(0);
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText(name);
        click(R.id.iconButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BGSelectActivity.class.getName(), intent.getComponent().getClassName());
        // The chooser is opened for an entry that is not yet saved, and the intent marks this with
        // datanumber -1. The default of 0 makes a missing extra fail this check.
        assertEquals(-1, intent.getIntExtra("datanumber", 0));
        return intent;
    }

    @Test
    public void chooseIconOrPhoto() throws Exception {
        launch();
        Intent intent = openIconScreen("Alice");
        ActivityController<BGSelectActivity> select = Robolectric.buildActivity(BGSelectActivity.class, intent).setup();
        GridView grid = select.get().findViewById(R.id.gridIcons);
        // The item count is pinned at 159, so adding or removing any choice in the grid breaks
        // this line.
        assertEquals(159, grid.getAdapter().getCount());
        // Position 1, the second cell, must answer with the name icon_animal1.
        grid.performItemClick(null, 1, 1);
        assertEquals("icon_animal1", shadowOf(select.get()).getResultIntent().getStringExtra("iconname"));
        // The result is not routed between the two built activities on its own, so it is passed to
        // the main activity here, then idled so the icon button shows the picked drawable.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
        idle();
        assertNotNull(((ImageButton) activity.findViewById(R.id.iconButton)).getDrawable());
        click(R.id.buttonOK);
        assertEquals("icon_animal1", stored("Alice").getIconfile());

        intent = openIconScreen("Bob");
        select = Robolectric.buildActivity(BGSelectActivity.class, intent).setup();
        select.get().findViewById(R.id.buttonPhoto).performClick();
        Intent pick = shadowOf(select.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40x30 PNG filled with red is written to the cache, so the pick can return a real file
        // Uri.
        File photo = new File(select.get().getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Plays the system picker answering the GET_CONTENT request with that file.
        shadowOf(select.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent result = shadowOf(select.get()).getResultIntent();
        // The chooser copies the photo into the app's files directory under the name it returns as
        // "iconfile".
        assertTrue(new File(select.get().getFilesDir(), result.getStringExtra("iconfile")).exists());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        idle();
        click(R.id.buttonOK);
        Bitmap stored = DbBitmapUtility.getImage(stored("Bob").getImagedata());
        // The 40-pixel-wide photo comes back from the database 240 pixels wide. Reading pixel
        // (100,100) also requires it to be more than 100 pixels tall, and that pixel must still be
        // pure red.
        assertEquals(240, stored.getWidth());
        assertEquals(Color.RED, stored.getPixel(100, 100));
        // Choosing a photo leaves the icon name empty, so the stored image data is what the entry
        // shows.
        assertEquals("", stored("Bob").getIconfile());
    }
}
