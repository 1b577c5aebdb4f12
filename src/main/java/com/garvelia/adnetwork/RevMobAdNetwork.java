/*
 * Shows RevMob banner, intro and exit ads during the activity lifecycle. onActivityCreate reads
 * the intro and exit types from their options and starts a RevMob session. When the session
 * starts, startRevMobAds runs on the UI thread: it preloads a popup, attaches a 50dp banner, and
 * loads the intro, or the exit if there is no intro. loadInterstitial creates a fullscreen, popup
 * or video ad whose listener shows an intro as soon as it loads and loads the exit after the
 * intro. For an exit ad the listener only sets exitLoaded, and the exit is shown on a later back
 * press.
 */
package com.garvelia.adnetwork;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.fullscreen.RevMobFullscreen;
import com.revmob.ads.internal.Ad;
import com.revmob.ads.popup.RevMobPopup;
import com.garvelia.ads.AbstractAdNetwork;
import com.garvelia.ads.ViewUtil;
import com.garvelia.ads.data.vo.AppScreenVO;

public class RevMobAdNetwork extends AbstractAdNetwork {
	
	public static final String CODE = "revmob";
	/**
	 * Session handle returned by startWithListener; startRevMobAds uses it to create every ad and
	 * the banner.
	 */
	private RevMob revmob;
	/**
	 * Typed as Ad so it can hold a fullscreen, popup or video ad; readers cast it back according
	 * to the matching type string.
	 */
	private Ad introFullscreen;
	private Ad exitFullscreen;
	private RevMobPopup video;
	/**
	 * Set by the exit ad's listener once its content arrives; it gates both blockBackButton and
	 * onActivityonBackPressed.
	 */
	private boolean exitLoaded;
	private String introType;
	/**
	 * Empty until read from the exit option; an unrecognized value makes loadInterstitial create
	 * nothing, so exitLoaded stays false.
	 */
	private String exitType;

	public RevMobAdNetwork(AppScreenVO appScreenVO, Activity activity, ViewGroup bannerContainer) {
		super(CODE, appScreenVO, activity, bannerContainer);
		
		this.exitLoaded = false;
		this.introType = "";
		this.exitType = "";
	}
	
	@Override
	public void onActivityCreate() {
		super.onActivityCreate();

		// Registration
		if (this.introOptionVO != null) {
			this.introType = this.introOptionVO.getParamValue("revmob_intro_type");
		}
		if (this.exitOptionVO != null) {
			this.exitType = this.exitOptionVO.getParamValue("revmob_exit_type");
		}
		this.revmob = RevMob.startWithListener(context, new RevMobAdsListener() {
			@Override
			public void onRevMobSessionIsStarted() {
				Log.i("TB", "RevMob session is started");
				
				// Execute in UI thread
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startRevMobAds();
					}
				});
			}
		});		
	}
	
	// Called when RevMob Session is Started
	private void startRevMobAds() {
		
		// Preload popup for video
		this.video = this.revmob.createPopup(context, new RevMobAdsListener() {
			
			@Override
            public void onRevMobAdReceived() {
                Log.d("TB", " >>> onRevMobAdReceived");            
            }
			
            @Override
            public void onRevMobAdNotReceived(String message) {
                // The ad was not received
                Log.d("TB", " >>> onRevMobAdNotReceived");
            }
			
            @Override
            public void onRevMobAdDisplayed() {
                // Called when the ad is displayed on the screen
                Log.d("TB", " >>> onRevMobAdDisplayed");
            }
            
            @Override
            public void onRevMobAdClicked() {
                // called when an ad is clicked by the user
                Log.d("TB", " >>> onRevMobAdClicked");
            }            
        });
		
		if (this.bannerOptionVO != null) {
			// Load banner
			RevMobBanner banner = this.revmob.createBanner(context);
			
			bannerContainer.addView(banner);
			// Give the banner container a height of 50dp
			int px = (int)ViewUtil.convertDpToPixel(50, context);
			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					px,
					Gravity.TOP);
			bannerContainer.setLayoutParams(containerParams);
		}
		
		// Load intro
		if (this.introOptionVO != null) {
			// The third argument tells the intro's listener whether to load the exit afterwards.
			// For example, with both options set, the exit ad is only created once the intro's
			// listener reports received, dismissed, clicked or not received.
			loadInterstitial(this.introType, false, this.exitOptionVO == null ? false : true);
		}
		// Load exit
		else if (this.exitOptionVO != null) {
			// With no intro, the exit is preloaded at once and nothing further is chained.
			loadInterstitial(this.exitType, true, false);
		}
	}
	
	// Creates the intro or exit ad of the given type
	private void loadInterstitial(final String adType, final boolean isExit, final boolean exitAvailable) {
		// One listener class serves all three ad kinds; adType, isExit and exitAvailable are
		// captured per call.
		RevMobAdsListener fullscreenListener = new RevMobAdsListener() {

			@Override
			public void onRevMobAdDismissed () {
				if (exitAvailable) {
					loadInterstitial(exitType, true, false);
				}
			}

			@Override
			public void onRevMobAdClicked () {
				if (exitAvailable) {
					loadInterstitial(exitType, true, false);
				}
			}

			@Override
			public void onRevMobAdNotReceived(String message) {
				if (exitAvailable) {
					loadInterstitial(exitType, true, false);
				}
			}

			@Override
			public void onRevMobAdReceived() {
				Log.d("TB", " >>> onRevMobAdReceived");
				// A fullscreen or popup intro is shown on onRevMobAdReceived, while a video intro
				// waits for onRevMobVideoLoaded.
				if (isExit == false) {
					if (adType.equals("fullscreen")) {
						((RevMobFullscreen)introFullscreen).show();
					}
					else if (adType.equals("popup")) {
						// Show loaded ad
						((RevMobPopup)introFullscreen).show();
						
						// Preload exit
						if (exitAvailable) {
							loadInterstitial(exitType, true, false);
						}
					}
				}
				else {
					// An exit ad is never shown here; it is only marked ready for the next back
					// press.
					exitLoaded = true;
				}
			}
			
			@Override
			public void onRevMobVideoLoaded() {
				Log.d("TB", " >>> onRevMobVideoLoaded");
				if (isExit == false) {
					if (adType.equals("video")) {
						((RevMobFullscreen)introFullscreen).show();
					}
				}
				else {
					exitLoaded = true;
				}
			}
		};
		
		// The type string picks the factory and isExit picks the slot; for example, exitType
		// "video" leads to createVideo, and the result is stored in exitFullscreen.
		if (adType.equals("fullscreen")) {
			RevMobFullscreen fullscreen = this.revmob.createFullscreen(context, fullscreenListener);
			if (isExit == false) {
				this.introFullscreen = fullscreen;
			}
			else {
				this.exitFullscreen = fullscreen;
			}
		}
		else if (adType.equals("popup")) {
			RevMobPopup popup = this.revmob.createPopup(context, fullscreenListener);
			if (isExit == false) {
				this.introFullscreen = popup;
			}
			else {
				this.exitFullscreen = popup;
			}
		}
		else if (adType.equals("video")) {
			RevMobFullscreen video = this.revmob.createVideo(context, fullscreenListener);
			if (isExit == false) {
				this.introFullscreen = video;
			}
			else {
				this.exitFullscreen = video;
			}
		}
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
	}
	
	@Override
	public void onActivityDestroy() {
		// Clearing both options makes blockBackButton return false after destroy.
		this.introOptionVO = null;
		this.exitOptionVO = null;
		
		super.onActivityDestroy();
	}
	
	@Override
	public boolean blockBackButton() {
		// Back is held only while an exit ad is configured and loaded.
		return (this.exitOptionVO != null && this.exitLoaded == true);
	}
	
	@Override
	public void onActivityonBackPressed() {
		// The exit ad is shown at most once, because clearing exitOptionVO afterwards makes this
		// check and blockBackButton false on later presses.
		if (this.exitOptionVO != null && this.exitFullscreen != null && this.exitLoaded == true) {
			// Fullscreen and video ads are both created as RevMobFullscreen, so they share one
			// cast.
			if (this.exitType.equals("fullscreen") || this.exitType.equals("video")) {
				((RevMobFullscreen)this.exitFullscreen).show();
			}
			else if (this.exitType.equals("popup")) {
				((RevMobPopup)this.exitFullscreen).show();
			}
			this.exitOptionVO = null;
		}
		
		// The base handler runs whether or not an exit ad was shown.
		super.onActivityonBackPressed();
	}
	
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return super.onActivityKeyDown(keyCode, event);
	}
}
