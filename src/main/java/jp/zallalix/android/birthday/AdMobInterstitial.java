package jp.zallalix.android.birthday;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps one interstitial loaded and shows it when asked. A shown ad is used up, so the next one is
 * loaded once it is dismissed.
 */
public class AdMobInterstitial {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";

    private final Activity activity;
    private InterstitialAd mInterstitialAd = null;

    public AdMobInterstitial(Activity activity) {
        this.activity = activity;
        loadInterstitial();
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadInterstitial();
                    }
                });
            }
        });
    }

    /**
     * Shows the loaded ad. While none is loaded, nothing is shown.
     */
    public void showInterstitial() {
        if (mInterstitialAd != null) {
            InterstitialAd ad = mInterstitialAd;
            mInterstitialAd = null;
            ad.show(activity);
        }
    }
}
