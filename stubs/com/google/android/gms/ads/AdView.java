// Stand-in for AdMob's AdView: no ad server; loadAd shows a plain "Ad" placeholder and reports it loaded later.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * onAdLoaded is posted to the main looper, never called from inside loadAd.
 */
public class AdView extends TextView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    private final Runnable mLoaded = new Runnable() {
        @Override
        public void run() {
            mAdListener.onAdLoaded();
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Needs no ad unit ID or size, where AdMob's loadAd throws IllegalStateException when they are
     * not set.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        mHandler.post(mLoaded);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mHandler.removeCallbacks(mLoaded);
    }
}
