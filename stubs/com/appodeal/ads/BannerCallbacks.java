// Stand-in for Appodeal's banner callbacks.
package com.appodeal.ads;

public interface BannerCallbacks {

	void onBannerLoaded();

	void onBannerFailedToLoad();

	void onBannerShown();

	void onBannerClicked();
}
