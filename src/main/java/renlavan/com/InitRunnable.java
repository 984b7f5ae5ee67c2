/*
 * Second half of start-up, run on the UI thread after InitThread has built the map view. It puts
 * the map view into the ad layout and shows that layout, requests an ad, pins the ad view to the
 * bottom, then starts GPS and text-to-speech.
 */
package renlavan.com;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;

final class InitRunnable implements Runnable {
    private InitThread thread;

    InitRunnable(InitThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        this.thread.owner.adLayout.addView(this.thread.owner.mapView);
        this.thread.owner.setContentView(this.thread.owner.adLayout);
        this.thread.owner.adView.loadAd(new AdRequest());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For this boolean rule any nonzero value counts as set, so 1 works like
        // RelativeLayout.TRUE.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        this.thread.owner.adLayout.addView(this.thread.owner.adView, params);
        this.thread.owner.startGPS();
        this.thread.owner.startTTS();
        System.gc();
    }
}
