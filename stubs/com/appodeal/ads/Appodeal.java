// Stand-in for the Appodeal SDK: no ad server; a banner is a plain "Ad" placeholder, other ad types are only logged.
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Appodeal {

	private static final String TAG = "Appodeal";
	private static BannerCallbacks sBannerCallbacks;
	private static int sBannerViewId;

	public static void initialize(Activity activity, String appKey) {
		Log.d(TAG, "initialize " + appKey);
	}

	public static void setBannerCallbacks(BannerCallbacks callbacks) {
		sBannerCallbacks = callbacks;
	}

	public static void setBannerViewId(int id) {
		sBannerViewId = id;
	}

	// adTypes 64 shows the banner in the view set by setBannerViewId; 1 (interstitial) and 3 (video) are logged.
	public static void show(Activity activity, int adTypes) {
		if (adTypes == 64) {
			View view = activity.findViewById(sBannerViewId);
			TextView placeholder = new TextView(activity);
			placeholder.setText("Ad");
			placeholder.setTextColor(Color.WHITE);
			placeholder.setBackgroundColor(Color.DKGRAY);
			placeholder.setGravity(Gravity.CENTER);
			((ViewGroup) view).addView(placeholder);
			view.setVisibility(View.VISIBLE);
			Log.d(TAG, "show banner");
			sBannerCallbacks.onBannerLoaded();
			sBannerCallbacks.onBannerShown();
		} else if (adTypes == 1) {
			Log.d(TAG, "show interstitial");
		} else if (adTypes == 3) {
			Log.d(TAG, "show video");
		}
	}
}
