/*
 * Starts the app the way the launcher does and checks the first screen. firstStart clears every
 * preference, so the run counts as a first start. It then looks up the launcher activity in the
 * manifest and builds that class with the same intent. start() also draws the window into
 * target/start.png. The second test seeds a version-1 database and checks that the update screen
 * runs before the list appears.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

/** The app starts from its launcher intent. Also the README's start command. */
public class StartTest extends AppTest {

    MainActivity firstStart() throws Exception {
        // commit clears the preferences before the activity is built, so first-start behaviour
        // such as the FirstMessage dialog takes place.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is used, and the cast below requires it to be MainActivity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class comes from the manifest's name, so this follows whatever activity the manifest
        // marks as the launcher.
        Class<? extends android.app.Activity> type = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(type, launcher).setup().get();
        idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        firstStart();
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view and receives its current drawing. The PNG path is
        // relative to the working directory, so target must exist there.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The first screen is the FOLDER fragment, titled with the app name and showing the search
        // box and the age, time and add buttons.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FOLDER").isVisible());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.searchView));
        for (int id : Arrays.asList(R.id.btnAge, R.id.btnTime, R.id.btnAdd)) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.FirstMessage), message(dialog()));
        // Starting the app also registers the notification channel.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.channel_id));
    }

    @Test
    public void firstStartWithOldDatabaseShowsUpdate() throws Exception {
        version1Database("Dave", 0, 615, 0, 0);
        firstStart();
        // An old database makes the start show the UPDATE fragment, whose done button stays
        // invisible until the move finishes.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UPDATE"));
        Button done = activity.findViewById(R.id.update_done_button);
        assertEquals(View.INVISIBLE, done.getVisibility());
        // Polls at most 50 times with a 100 ms pause, about 5 seconds, idling between polls so
        // that finished work can show the button.
        for (int i = 0; i < 50 && done.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        done.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FOLDER").isVisible());
        // After done, the moved entry appears in the list.
        assertEquals(Arrays.asList("Dave"), titles());
    }
}
