// Stand-in for the RevMob SDK: no ad server; the session starts and ads arrive later on the main looper.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.fullscreen.RevMobFullscreen;
import com.revmob.ads.internal.Ad;
import com.revmob.ads.popup.RevMobPopup;

/**
 * Every listener callback is posted to the main looper, never called from inside the method that
 * takes the listener.
 */
public class RevMob {

	public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener) {
		Log.d("RevMob", "start session");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRevMobSessionIsStarted();
			}
		});
		return new RevMob();
	}

	public RevMobPopup createPopup(Activity activity, RevMobAdsListener listener) {
		return received(new RevMobPopup(activity, listener), false);
	}

	public RevMobFullscreen createFullscreen(Activity activity, RevMobAdsListener listener) {
		return received(new RevMobFullscreen(activity, listener, "fullscreen"), false);
	}

	public RevMobFullscreen createVideo(Activity activity, RevMobAdsListener listener) {
		return received(new RevMobFullscreen(activity, listener, "video"), true);
	}

	public RevMobBanner createBanner(Activity activity) {
		return new RevMobBanner(activity);
	}

	private static <T extends Ad> T received(final T ad, final boolean video) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ad.getListener().onRevMobAdReceived();
				if (video) {
					ad.getListener().onRevMobVideoLoaded();
				}
			}
		});
		return ad;
	}
}
