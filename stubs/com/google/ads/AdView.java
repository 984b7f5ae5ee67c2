// Stand-in for the ad service's banner view (com.google.ads.AdView), which is not rebuilt here.
// It shows a plain grey band with the word "Ad" and never loads anything.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {
    // Height of the band in density-independent pixels, the size of a phone banner.
    private static final int BAND_HEIGHT_DP = 50;

    private final int bandHeight;

    /**
     * The library's AdView also needs an ad size and an ad unit id.
     */
    public AdView(Context context) {
        super(context);
        this.bandHeight = (int) (BAND_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5F);
        this.setText("Ad");
        this.setGravity(Gravity.CENTER);
        this.setTextColor(Color.DKGRAY);
        this.setBackgroundColor(Color.LTGRAY);
        this.setHeight(this.bandHeight);
    }

    /**
     * Height of the band in pixels.
     */
    public final int getBandHeight() {
        return this.bandHeight;
    }

    /**
     * Nothing is fetched: the placeholder band stays as it is.
     */
    public final void loadAd(AdRequest request) {
    }
}
