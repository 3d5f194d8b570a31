// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd interstitialAd);
}
