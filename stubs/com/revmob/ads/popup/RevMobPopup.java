// Stand-in for RevMob's popup ad: a placeholder, see Ad.
package com.revmob.ads.popup;

import android.app.Activity;

import com.revmob.RevMobAdsListener;
import com.revmob.ads.internal.Ad;

public class RevMobPopup extends Ad {

	public RevMobPopup(Activity activity, RevMobAdsListener listener) {
		super(activity, listener, "popup");
	}
}
