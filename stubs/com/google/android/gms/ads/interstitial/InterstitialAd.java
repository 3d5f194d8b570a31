// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** A full-screen ad shown as a plain dialog with the word "Ad"; it can be shown once. */
public final class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.LTGRAY);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
    }
}
