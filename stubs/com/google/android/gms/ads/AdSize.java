// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked (in dp) and of the standard banner height. */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

}
