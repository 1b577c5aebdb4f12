// Stand-in for RevMob's fullscreen (and video) ad: a placeholder, see Ad.
package com.revmob.ads.fullscreen;

import android.app.Activity;

import com.revmob.RevMobAdsListener;
import com.revmob.ads.internal.Ad;

public class RevMobFullscreen extends Ad {

	public RevMobFullscreen(Activity activity, RevMobAdsListener listener, String kind) {
		super(activity, listener, kind);
	}
}
