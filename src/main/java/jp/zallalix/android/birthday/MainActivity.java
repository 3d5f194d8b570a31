/*
 * Hosts the main screen and connects ads, first-run handling, menus and in-app purchase. onCreate
 * reads the no-banner preference into blRemoveAds, sizes the banner container and loads banner and
 * interstitial ads only when that flag is false, classifies the launch through CheckInstall, and
 * puts UpdateFragment or FirstFragment into the container. As IAPHelperListener it receives
 * billing callbacks: setup triggers getPurchasedItems, whose history response acknowledges or
 * records purchases, and updatePurchase writes the no-banner marker and collapses the ad area.
 * blRemoveAds and that preference are read again by the menu, the add-on result callback and
 * showAdChallenge. The static context field exposes the latest created instance.
 */
package jp.zallalix.android.birthday;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.zallalix.android.birthday.backup.BackupRestoreActivity;
import jp.zallalix.android.birthday.iap.IAPHelper;
import jp.zallalix.android.birthday.update.UpdateFragment;

public class MainActivity extends AppCompatActivity implements IAPHelper.IAPHelperListener {

    /**
     * Used to create the notification channel in onCreate; public so code posting notifications
     * can target the same channel.
     */
    public static final String channel_id = "channel_1";
    private static final int REQUESTCODE_ADDON = 1;
    private static final int REQUESTCODE_SETTING = 2;
    /**
     * Request code passed with the notification permission request in checkNotificationPermission.
     */
    private static final int REQUEST_MULTI_PERMISSIONS = 101;
    /**
     * Set in onCreate to the most recently created instance; getActivity returns it, and the
     * add-on callback and showSupportActivity go through it.
     */
    public static MainActivity context;
    public boolean blBackupRestored = false;
    public static final String app_url =
            "http://play.google.com/store/apps/details?id=jp.zallalix.android.birthday";

    /**
     * AdMob
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Stays null when ads were removed at creation time.
     */
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Created in onCreate whenever blRemoveAds is false, and blRemoveAds only ever changes from
     * false to true, so showAdChallenge never reaches it while it is null.
     */
    private AdMobInterstitial admobInterstitial;

    public static MainActivity getActivity() {
        return context;
    }

    /**
     * Mirrors the persisted "showFolders" preference, default true; static so other screens can
     * read it.
     */
    public static boolean blShowFolders;

    /**
     * Only ever set to true: by the preference check in onCreate, the add-on result callback or
     * updatePurchase.
     */
    boolean blRemoveAds = false;

    /**
     * Launch state: 0 same version, 1 first install, 2 updated, 3 first install with an existing
     * database, 9 already handled in onStart.
     */
    int installFlug = 0;

    IAPHelper iapHelper;

    /**
     * 広告領域の高さを変更する
     */
    void changeAdViewHeight(int showHeight) {

        // Looks up the container view, not the adView field of the same name; the height is in raw
        // pixels and is only set to 0 in the shown callers.
        FrameLayout adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.getLayoutParams().height = showHeight;
            adView.requestLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Folders are shown by default when the preference has never been written.
        blShowFolders = sp.getBoolean("showFolders", true);

        {
            //AdMob確認
            String status = sp.getString("addon_nobanner", "");
            // The marker written by updatePurchase once the remove-ads product is owned.
            if (status.equals("birt_noba_ok"))
                blRemoveAds = true;
        }

        {
            // Banner height in dp: 60 on phones, 90 where the tablet resource flag is set.
            int adHeightDp = 60;
            if (getResources().getBoolean(R.bool.is_tablet) == true) {
                adHeightDp = 90;
            }

            int showHeight = (blRemoveAds) ? 0 : adHeightDp;

            adContainerView = findViewById(R.id.adView);
            // Converts dp to pixels, e.g. 60 dp at density 3.0 gives 180 px; with ads removed the
            // height is 0.
            adContainerView.getLayoutParams().height = (int) (showHeight * getResources().getDisplayMetrics().density);
            adContainerView.requestLayout();

            if (blRemoveAds == false) {
                // Initialize the Google Mobile Ads SDK
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // Create an ad view and load a banner ad.
                adView = new AdView(this);
                adView.setAdUnitId(MainActivity.AD_UNIT_ID);
                // Clears the container so it holds only this one banner.
                adContainerView.removeAllViews();
                adContainerView.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                AdSize adSize = getAdSize();
                adView.setAdSize(adSize);
                adView.loadAd(adRequest);

                admobInterstitial = new AdMobInterstitial(this);
            }
        }

        // CheckInstall also stores the current version name and may request the notification
        // permission.
        installFlug = CheckInstall(sp);

        //初回起動でもデータベースが既にある場合は更新画面を表示する
        if (installFlug == 1 && getDatabasePath(MyDB.DATABASE_NAME).exists()) {
            // A database left from an earlier install means this is really an update, so the
            // update screen is chosen instead of the first-run dialog.
            installFlug = 3;
        }

        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // already placed.
        if (savedInstanceState == null) {

            if (installFlug == 3) {
                // Downgraded to 2 so onStart treats the launch as an update and skips the
                // first-run dialog.
                installFlug = 2;

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.container, UpdateFragment.newInstance(), "UPDATE");

                transaction.commit();
            } else {

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Tagged "FOLDER" so onBackPressed and onCreateOptionsMenu can find it.
                transaction.replace(R.id.container,
                        FirstFragment.newInstance(0, "", getString(R.string.app_name), 0), "FOLDER");

                transaction.commit();
            }
        }

        // Android 8 以上の場合のみ Notification Channel を生成
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channel_id, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            //ロック画面での可視性を設定。
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }

        // This activity is both context and listener, so the billing callbacks below drive the
        // purchase flow.
        iapHelper = new IAPHelper(this, this, null);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Consumes the launch state once: a first install shows the welcome dialog, an update does
        // nothing, and 9 stops later onStart calls from repeating it.
        if (installFlug == 1) {
            installFlug = 9;
            firstDialog();
        } else if (installFlug == 2) {
            installFlug = 9;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d("getBackStackEntryCount",
                String.format("%d", getSupportFragmentManager().getBackStackEntryCount())
        );

        Fragment fMoveFragment = getSupportFragmentManager().findFragmentByTag("MOVE");
        Fragment fFirstFolder = getSupportFragmentManager().findFragmentByTag("FOLDER");

        // A fragment tagged "MOVE" takes priority; when visible it must implement
        // OnBackPressedListener, since it is cast without a check.
        if (null != fMoveFragment) {
            if (fMoveFragment.isVisible()) {
                OnBackPressedListener obp = (OnBackPressedListener) fMoveFragment;
                obp.onBackPressed();

            } else {
                super.onBackPressed();
            }
        } else if (null != fFirstFolder) {
            if (fFirstFolder.isVisible()) {
                // On the folder screen, back pops one nested level, and at the root finishes the
                // activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    MainActivity.this.finish();
                }
            } else {
                super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Fragment fMoveFragment = getSupportFragmentManager().findFragmentByTag("MOVE");
        Fragment fFirstFragment = getSupportFragmentManager().findFragmentByTag("FOLDER");

        // A visible "MOVE" fragment gets its own menu; otherwise the main menu is adjusted to the
        // ad and folder state.
        if ((null != fMoveFragment)
                && (fMoveFragment.isVisible())) {

            getMenuInflater().inflate(R.menu.menu_move, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            if (blRemoveAds) {
                menu.findItem(R.id.action_addon).setVisible(false);
            }

            // The folder toggle appears only at the root (empty back stack); its title offers the
            // opposite of the current state, e.g. "hide" while folders are shown.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                menu.findItem(R.id.action_showfolders).setVisible(true);
                if (MainActivity.blShowFolders) {
                    menu.findItem(R.id.action_showfolders).setTitle(getString(R.string.showFoldersHide));
                } else {
                    menu.findItem(R.id.action_showfolders).setTitle(getString(R.string.showFoldersShow));
                }
            } else {
                menu.findItem(R.id.action_showfolders).setVisible(false);
            }
        }

        return true;
    }

    /**
     *全体表示を変更する
     */

    public void changeShowFolders() {
        SharedPreferences sp;

        // Flips the flag, persists it synchronously with commit, then rebuilds the menu so the
        // toggle title changes.
        blShowFolders = !blShowFolders;

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("showFolders", blShowFolders);
        editor.commit();

        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_about:

                intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_backup:

                intent = new Intent(MainActivity.this, BackupRestoreActivity.class);
                startActivity(intent);

                return true;
            case R.id.action_review:

                showReviewDialog();

                return true;
            case R.id.menu_support:

                showSupportActivity();

                return true;
            case R.id.action_addon:

                intent = new Intent(MainActivity.this, AddonActivity.class);
                // Launched through addonResultLauncher so the ad state is rechecked when the
                // add-on screen returns.
                addonResultLauncher.launch( intent );
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    ActivityResultLauncher<Intent> addonResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // Rereads the preference instead of the result intent, so the result code
                    // makes no difference.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    String status = sp.getString("addon_nobanner", "");
                    if (status.equals("birt_noba_ok")) {
                        blRemoveAds = true;
                    }

                    if (blRemoveAds) {
                        // Posted to the main-thread handler, which collapses the banner and
                        // rebuilds the menu to hide the add-on item.
                        mHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                changeAdViewHeight(0);
                                invalidateOptionsMenu();
                            }
                        });

                    }
                }
            });

    ActivityResultLauncher<Intent> supportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            });

    public void checkNotificationPermission() {
        ArrayList<String> list = new ArrayList<>();
        // Greater than S_V2 means API 33 or later, the first level where posting notifications
        // needs a runtime permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            // Android 13 以上の場合
            // パーミッションのの権限があるかどうかチェック
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // 権限がないので申請する権限の配列に加える
                list.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Requests only when something is missing, so no dialog appears once the permission is
        // granted.
        if (!list.isEmpty()) {
            // 権限の申請をする
            ActivityCompat.requestPermissions(this, list.toArray(new String[0]), REQUEST_MULTI_PERMISSIONS);
        }
    }


    /**
     * Returns 1 when no version was stored (default "0.0"), 2 when it differs from the installed
     * one, 0 otherwise; e.g. stored "1.2" with installed "1.3" returns 2 and stores "1.3". Both
     * non-zero cases also request the notification permission.
     */
    int CheckInstall(SharedPreferences sp) {
        String installedVersion = Utils.getVersionName(this);
        String version_name;
        SharedPreferences.Editor e;
        int ret = 0;

        version_name = sp.getString("version_name", "0.0");

        if (version_name.equals("0.0")) {
            //初めて起動した時に実行したい処理
            e = sp.edit();
            e.putString("version_name", installedVersion);
            e.apply();

            //パーミッションの確認(必要な場合はダイアログを表示)
            checkNotificationPermission();

            ret = 1;
        } else if (!version_name.equals(installedVersion)) {
            //以前と違う
            e = sp.edit();
            e.putString("version_name", installedVersion);
            e.apply();

            //パーミッションの確認(必要な場合はダイアログを表示)
            checkNotificationPermission();

            ret = 2;
        }

        return ret;
    }


    /**
     * Shown once on first install from onStart; the OK button only dismisses it.
     */
    void firstDialog() {
        // ダイアログの生成
        new AlertDialog.Builder(this)
                // タイトルの設定
                .setTitle(getString(R.string.app_name))
                // 内容（メッセージ）の設定
                .setMessage(getString(R.string.FirstMessage))
                // ボタン設定
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                // ダイアログを表示
                .show();
    }

    // アプリサイトを開く
    void openAppSite() {
        // Opens the store page in whatever app handles the view intent.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(MainActivity.app_url));
        startActivity(intent);
    }

    // レビューダイアログを表示
    void showReviewDialog() {
        // The positive button opens the store page; the negative one only dismisses.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pls_review_title))
                .setMessage(getString(R.string.pls_review_msg))
                .setPositiveButton(getString(R.string.review_yes), (dialog, which) -> {
                    // 評価する
                    openAppSite();
                })
                .setNegativeButton(getString(R.string.review_no), null)
                .show();
    }

    /**
     * Counts calls in the persisted "backCount", or sets it to forceCount when that is positive,
     * and shows the review dialog at 30, at 320 and at every multiple of 900. For example 60 fails
     * every test and 640 fails the below-500 limit, while 900 and 1800 show it. Returns whether it
     * was shown.
     */
    boolean showReviewDialogChallenge(int forceCount) {
        boolean showdlg = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int count = sp.getInt("backCount", 0) + 1;
        if (forceCount > 0) {
            count = forceCount;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("backCount", count);
        editor.apply();

        if ((count % 30 == 0 && count < 50) ||
                (count % 320 == 0 && count < 500) ||
                (count % 900 == 0)) {
            showdlg = true;
        }

        if (showdlg) {
            showReviewDialog();
        }

        return showdlg;
    }


    void showSupportActivity() {
        Intent intent = new Intent(MainActivity.getActivity(), SupportActivity.class);
        supportLauncher.launch( intent );
    }

    /**
     * Counts calls in "challcount" of the "mydata" file, separate from the default preferences;
     * calls 1 to 10 only store the count, and the 11th resets it to 0 and shows an interstitial,
     * so one ad per eleven calls.
     */
    public void showAdChallenge() {

        if (blRemoveAds)
            return;

        SharedPreferences sp = MainActivity.this.getSharedPreferences("mydata", MODE_PRIVATE);
        int count = sp.getInt("challcount", 0) + 1;

        if (count > 10) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("challcount", 0);
            editor.apply();

            showInterstitialAd();
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("challcount", count);
            editor.apply();
        }
    }

    private void showInterstitialAd() {
        admobInterstitial.showInterstitial();
    }

    @Override
    public void onPause() {
        // adView belongs to this activity and exists only when ads were not removed, hence the
        // null checks here and in onResume and onDestroy.
        if (adView != null) {
            // Pauses the banner before the activity pauses; onResume resumes it after super.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Drops the reference so no billing callback work is started through it after destruction.
        if (null != iapHelper) {
            iapHelper = null;
        }
        super.onDestroy();
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Ad width in dp is the pixel width divided by density, e.g. 1080 px at 2.625 gives 411
        // dp.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.

        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBillingSetupFinished() {
        // Once billing is ready, asks for owned purchases; the answer arrives in
        // onPurchasehistoryResponse.
        iapHelper.getPurchasedItems();
    }

    HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();

    @Override
    public void onProductListResponse(HashMap<String, ProductDetails> getproductDetailsHashMap) {
        // Replaces the stored map with the latest product details from IAPHelper.
        this.productDetailsHashMap = getproductDetailsHashMap;
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchaseHistory) {
        // Only purchased items are handled: unacknowledged ones are acknowledged here, and already
        // acknowledged ones are recorded through updatePurchase.
        if (null != purchaseHistory) {
            for (Purchase purchase : purchaseHistory) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        iapHelper.acknowledgePurchase(purchase);
                    } else {
                        updatePurchase(purchase);
                    }
                }
            }
        }
    }

    @Override
    public void onRecentryHistoryResponse(List recentPurchase) {
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        updatePurchase(purchase);
    }

    /**
     * Bound to the main looper so UI work requested from billing callbacks runs on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void updatePurchase(Purchase purchase) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Only an owned "removeads" product unlocks ad removal.
        if (purchase.getProducts().contains("removeads") &&
                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //所有の書き込み
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("addon_nobanner", "birt_noba_ok");
            // Written synchronously so onCreate and the add-on callback see the marker
            // immediately.
            editor.commit();

            blRemoveAds = true;

            // After a one-second delay, collapses the banner area and rebuilds the menu so the
            // add-on item is hidden.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeAdViewHeight(0);
                    invalidateOptionsMenu();
                }
            }, 1000);

        }
    }


}
