/*
 * Wraps one banner AdView inside a FrameLayout and keeps it hidden until an ad arrives. The first
 * requestAd call builds the ad view, attaches the listener, starts the first load and adds the
 * view as a child; later calls reload into that same view. The shared listener shows the view on a
 * successful load and hides it again on failure. resume, pause and destory forward lifecycle calls
 * to the ad view and do nothing before the first requestAd.
 */
package org.eltenix.filebox.dloader.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerView extends FrameLayout  
{
	
    private static final String ADMOB_PUBLISHER_ID = "0000000000000000";
    private Activity mActivity;
   

    public BannerView(Activity activity) {
        super(activity);
        mActivity = activity;
       
    }

    public void resume() {
        if (mAdmobView != null) {
            mAdmobView.resume();
        }
    }

    public void pause() {
        if (mAdmobView != null) {
            mAdmobView.pause();
        }
    }

    public void destory() {
        if (mAdmobView != null) {
            mAdmobView.destroy();
        }
    }

    /**
     * In the create branch no extra loadAd is needed, because createAdmobAdView already starts the
     * first load.
     */
    public void requestAd() {
        if (mAdmobView == null) {
            mAdmobView = createAdmobAdView(mActivity);
            addView(mAdmobView);
        } else
            mAdmobView.loadAd(createAdRequest());
    }

    public AdView createAdmobAdView(Activity activity) {
        final float d = activity.getResources().getDisplayMetrics().density;
        AdView admobView = new AdView(activity);
        admobView.setAdUnitId(ADMOB_PUBLISHER_ID);
        admobView.setAdSize(AdSize.BANNER);
        // LayoutParams here is FrameLayout's, inherited as a nested type; the 50dp height becomes
        // pixels, e.g. density 1.5 gives (int)75.0 = 75 px.
        admobView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(50L*d)));
        admobView.setBackgroundColor(Color.BLACK);
        // hidden until an ad has loaded
        admobView.setVisibility(View.GONE);  
        // The listener is attached before loadAd so that no load callback arrives without it.
        admobView.setAdListener(mAdmobListener); 
        admobView.loadAd(createAdRequest());
        return admobView;
    }

    /**
     * A fresh request is built on every load; the extras bundle carries the color strings to the
     * adapter named in the call.
     */
    private AdRequest createAdRequest() {
        Bundle extras = new Bundle();
        extras.putString("color_bg", "030A0C");
        extras.putString("color_text", "FFFFFF");
        return new AdRequest.Builder()
        		.addNetworkExtrasBundle(AdMobAdapter.class, extras)
        		.build();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * createAdmobAdView runs.
     */
    private AdListener mAdmobListener = new AdListener() { 
        @Override
        public void onAdLoaded() {
            Log.d("DB", "AdMob.onAdLoaded");
            // mAdmobView is assigned only after createAdmobAdView returns, so this check covers a
            // callback that arrives while it is still null.
            if (mAdmobView != null)
                mAdmobView.setVisibility(View.VISIBLE);
            
            
        }

        @Override
        public void onAdFailedToLoad(int error) {
            Log.d("DB", "AdMob.onAdFailedToLoad: " + error);
            if (mAdmobView != null)
                mAdmobView.setVisibility(View.GONE);
            
        }

        @Override
        public void onAdOpened() {
            Log.d("DB", "AdMob.onAdOpened");
            
        }

        @Override
        public void onAdClosed() {
            Log.d("DB", "AdMob.onAdClosed");
            
        }

        @Override
        public void onAdLeftApplication() {
            Log.d("DB", "AdMob.onAdLeftApplication");
            
        }
    };

    /**
     * This stays null until the first requestAd; each lifecycle method checks it for that reason.
     */
    private AdView mAdmobView;
   
}
