// Stand-in for the ad framework's wrapper activity: a PreferenceActivity that hands its lifecycle to the screen's ad networks.
package com.garvelia.ads.wrapper;

import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.garvelia.ads.AdNetworkHost;

public class PloomWrapperActivity1439384186914 extends PreferenceActivity {

	private final AdNetworkHost adNetworkHost = new AdNetworkHost(this);

	@Override
	protected void onStart() {
		super.onStart();
		this.adNetworkHost.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.adNetworkHost.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.adNetworkHost.onPause();
	}

	@Override
	protected void onDestroy() {
		this.adNetworkHost.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!this.adNetworkHost.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.adNetworkHost.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
