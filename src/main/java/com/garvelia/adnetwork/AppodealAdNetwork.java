/*
 * Shows Appodeal ads during the activity lifecycle. onActivityCreate first initializes the SDK
 * with the app key from the first network option. If a banner option exists, it sizes the
 * container to 50dp, inflates a layout into it, registers banner callbacks and shows the banner.
 * If an intro option exists, it shows one of two full-screen ad kinds chosen by the configured
 * type, then clears the intro option field. The other lifecycle hooks only delegate to the base
 * class.
 */
package com.garvelia.adnetwork;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.garvelia.ads.AbstractAdNetwork;
import com.garvelia.ads.ViewUtil;
import com.garvelia.ads.data.vo.AppScreenVO;

public class AppodealAdNetwork extends AbstractAdNetwork {
	
	public static final String CODE = "appodeal";
	/**
	 * Read from the intro option; only "interstitial" and "video" lead to a show call, and any
	 * other value shows nothing.
	 */
	private String introType;

	public AppodealAdNetwork(AppScreenVO appScreenVO, Activity activity, ViewGroup bannerContainer) {
		super(CODE, appScreenVO, activity, bannerContainer);
		
		this.introType = "";
	}
	
	@Override
	public void onActivityCreate() {
		super.onActivityCreate();
		
		Resources res = context.getResources();

		// Register with Appodeal
		String appKey = firstNetworkOptionVO.getParamValue("appodeal_app_key");
		// Initialization comes before every Appodeal.show call below.
		Appodeal.initialize(context, appKey);
		
		if (this.bannerOptionVO != null) {			
			// Initially give the banner container a height of 50dp
			int px = (int)ViewUtil.convertDpToPixel(50, context);
			FrameLayout.LayoutParams bannerContainerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					px,
					Gravity.TOP);
			bannerContainer.setLayoutParams(bannerContainerParams);		
			
			// Inflate the banner layout
			LayoutInflater infplater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is looked up by name at runtime in ViewUtil.RESOURCE_PACKAGE_NAME rather
			// than through a generated R field, then inflated without a parent and added to the
			// container.
			View view = infplater.inflate(
					context.getResources().getIdentifier(
							"moolplwx_view_appodeal_banner", 
							"layout", 
							ViewUtil.RESOURCE_PACKAGE_NAME), 
							null);
			bannerContainer.addView(view);
			
			// Show Appodeal banner
			Appodeal.setBannerCallbacks(new BannerCallbacks() {
				
				@Override
				public void onBannerShown() {
					
				}
				
				@Override
				public void onBannerLoaded() {

				}
				
				@Override
				public void onBannerFailedToLoad() {
					// Replaces the fixed 50dp height with wrap-content so a container with no
					// banner collapses instead of leaving an empty strip at the top.
					FrameLayout.LayoutParams bannerContainerParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.TOP);
					bannerContainer.setLayoutParams(bannerContainerParams);
				}
				
				@Override
				public void onBannerClicked() {
					Log.d("TB", "onBannerClicked");
					
				}
			});
			// Set before show so the banner goes into the view inflated above; the id is resolved
			// by name in the same resource package.
			Appodeal.setBannerViewId(res.getIdentifier("appodealBannerView", "id", ViewUtil.RESOURCE_PACKAGE_NAME));
			// Appodeal ad type flag 64
			Appodeal.show(context, 64);
		}

				
		// Load intro
		if (this.introOptionVO != null) {
			this.introType = this.introOptionVO.getParamValue("appodeal_intro_type");
			
			// Show interstitial (ad type flag 1)
			if (this.introType.equals("interstitial")) {
				Appodeal.show(context, 1);
			}
			// Show video (ad type flags 3)
			else if (this.introType.equals("video")) {
				Appodeal.show(context, 3);
			}
		}
		
		// The intro is only shown once
		this.introOptionVO = null;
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
		super.onActivityDestroy();
	}
	
	@Override
	public boolean blockBackButton() {
		// Back presses always pass through because this network has no exit ad.
		return false;
	}
	
	@Override
	public void onActivityonBackPressed() {
		super.onActivityonBackPressed();
	}
	
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return super.onActivityKeyDown(keyCode, event);
	}
}
