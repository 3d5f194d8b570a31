// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A banner that shows a plain grey "Ad" placeholder once loaded. */
public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        post(() -> {
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.BLACK);
            setText("Ad");
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
