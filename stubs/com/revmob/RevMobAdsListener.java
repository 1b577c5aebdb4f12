// Stand-in for RevMob's listener: empty callbacks to override.
package com.revmob;

public abstract class RevMobAdsListener {

	public void onRevMobSessionIsStarted() {
	}

	public void onRevMobAdReceived() {
	}

	public void onRevMobAdNotReceived(String message) {
	}

	public void onRevMobAdDisplayed() {
	}

	public void onRevMobAdClicked() {
	}

	public void onRevMobAdDismissed() {
	}

	public void onRevMobVideoLoaded() {
	}
}
