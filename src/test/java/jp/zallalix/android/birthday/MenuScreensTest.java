/*
 * Opens each menu screen and checks its first state, with the purchase cases driven through the
 * BillingClient stub's static OWNED_PURCHASES list. start asserts that a menu item fired an intent
 * for the expected class and builds that activity without running its lifecycle, so a test can
 * inspect it step by step. open runs the full setup instead. marker reads the addon_nobanner
 * preference, and owned builds a removeads purchase that is acknowledged or not.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

import jp.zallalix.android.birthday.iap.IAPHelper;

/** Remove ads, ads, review, support and about. */
public class MenuScreensTest extends AppTest {

    <T extends android.app.Activity> ActivityController<T> start(int menuItem, Class<T> type) {
        // The main activity only records the started intent, so the target activity is built from
        // it here.
        menu(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    <T extends android.app.Activity> T open(int menuItem, Class<T> type) {
        return start(menuItem, type).setup().get();
    }

    static String marker() {
        // An empty string means the marker is not set.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("addon_nobanner", "");
    }

    /**
     * Purchase state 1 and token t1 are read by the stub when it acknowledges or consumes by
     * token.
     */
    static Purchase owned(boolean acknowledged) throws Exception {
        return new Purchase("{\"productIds\":[\"removeads\"],\"purchaseState\":1,\"purchaseToken\":\"t1\",\"acknowledged\":"
                + acknowledged + "}", "c2lnbmF0dXJl");
    }

    /**
     * The options menu is built into a RoboMenu, so the add-on item's visibility can be read
     * without showing the menu.
     */
    boolean addonOffered() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_addon).isVisible();
    }

    @Test
    public void removeAds() throws Exception {
        launch();
        // Only create runs, so the state before any store answer can be checked: the button is
        // invisible and the loading text shows.
        ActivityController<AddonActivity> screen = start(R.id.action_addon, AddonActivity.class).create();
        AddonActivity addon = screen.get();
        View buy = addon.findViewById(R.id.buttonRemoveAds);
        TextView text = addon.findViewById(R.id.textRemoveAdsMessage);
        assertEquals(View.INVISIBLE, buy.getVisibility());
        assertEquals(addon.getString(R.string.textRemoveAdsLoading), text.getText().toString());
        // The store answers are posted to the main looper and arrive on idle, which makes the buy
        // button visible.
        screen.start().resume().visible();
        idle();
        assertEquals(View.VISIBLE, buy.getVisibility());
        // The stub always cancels the purchase flow, so no marker is written.
        buy.performClick();
        idle();
        assertEquals("", marker());

        // an owned purchase still waiting for acknowledgement needs a valid signature
        BillingClient.OWNED_PURCHASES.add(owned(false));
        // An unacknowledged purchase leaves the marker empty and keeps the add-on offered.
        launch();
        assertEquals("", marker());
        assertTrue(addonOffered());

        // With an acknowledged purchase, the looper's clock is advanced two seconds so delayed
        // work also runs. The marker becomes birt_noba_ok, the banner's height drops to 0, and the
        // add-on menu item is hidden.
        BillingClient.OWNED_PURCHASES.set(0, owned(true));
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("birt_noba_ok", marker());
        assertEquals(0, activity.findViewById(R.id.adView).getLayoutParams().height);
        assertFalse(addonOffered());
    }

    @Test
    public void ads() {
        launch();
        FrameLayout banner = activity.findViewById(R.id.adView);
        // The banner frame's first child is the AdView showing "Ad".
        assertEquals("Ad", ((AdView) banner.getChildAt(0)).getText().toString());
        // the start's resume was the first challenge
        for (int i = 0; i < 9; i++) {
            activity.showAdChallenge();
        }
        // Counting the resume, ten challenges bring no dialog, and the eleventh shows the
        // full-screen ad dialog.
        assertNull(dialog());
        activity.showAdChallenge();
        idle();
        assertEquals("Ad", ((TextView) find(dialog().getWindow().getDecorView(), TextView.class)).getText().toString());
    }

    @Test
    public void review() {
        launch();
        // The review item asks with pls_review_msg. The positive answer opens
        // MainActivity.app_url.
        menu(R.id.action_review);
        assertEquals(activity.getString(R.string.pls_review_msg), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.app_url, shadowOf(activity).getNextStartedActivity().getDataString());

        // With backCount at 28, the first resume keeps the same dialog and the second brings a new
        // review prompt.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("backCount", 28).commit();
        android.app.Dialog asked = dialog();
        controller.pause().resume();
        assertSame(asked, dialog());
        controller.pause().resume();
        assertNotSame(asked, dialog());
        assertEquals(activity.getString(R.string.pls_review_msg), message(dialog()));
    }

    @Test
    public void support() {
        launch();
        SupportActivity support = open(R.id.menu_support, SupportActivity.class);
        // With no mail app registered, the email button shows support_nomail.
        support.findViewById(R.id.buttonEmail).performClick();
        idle();
        assertEquals(support.getString(R.string.support_nomail), message(dialog()));

        // A resolver for a mailto SENDTO intent is registered so a mail app exists and the button
        // starts it.
        Intent mail = new Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:"));
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new android.content.pm.ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "Compose";
        shadowOf(support.getPackageManager()).addResolveInfoForIntent(mail, mailer);
        support.findViewById(R.id.buttonEmail).performClick();
        Intent sent = shadowOf(support).getNextStartedActivity();
        // The body carries the app version. This check, and the one in about(), must change when
        // the version does.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("version: 2.2.11"));
    }

    @Test
    public void about() {
        launch();
        AboutActivity about = open(R.id.action_about, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().contains("2.2.11"));
    }
}
