// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
