// Stand-in for the ad framework's activity side: the networks of one activity's screen, shared by the wrappers.
package com.garvelia.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.garvelia.adnetwork.AppodealAdNetwork;
import com.garvelia.adnetwork.RevMobAdNetwork;
import com.garvelia.ads.data.vo.AppScreenVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks are created at the first onStart, after the activity's onCreate has set its content,
 * so their banner container, added then, lies over the top of that content.
 */
public class AdNetworkHost {

	private final Activity activity;
	private final List<AbstractAdNetwork> networks = new ArrayList<AbstractAdNetwork>();
	private boolean started;

	public AdNetworkHost(Activity activity) {
		this.activity = activity;
	}

	public void onStart() {
		if (this.started) {
			return;
		}
		this.started = true;
		AppScreenVO appScreenVO = AppScreenVO.SCREENS.get(this.activity.getClass().getName());
		if (appScreenVO == null) {
			return;
		}
		FrameLayout bannerContainer = new FrameLayout(this.activity);
		this.activity.addContentView(bannerContainer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		for (String code : appScreenVO.getNetworkCodes()) {
			if (AppodealAdNetwork.CODE.equals(code)) {
				this.networks.add(new AppodealAdNetwork(appScreenVO, this.activity, bannerContainer));
			} else if (RevMobAdNetwork.CODE.equals(code)) {
				this.networks.add(new RevMobAdNetwork(appScreenVO, this.activity, bannerContainer));
			}
		}
		for (AbstractAdNetwork network : this.networks) {
			network.onActivityCreate();
		}
	}

	public void onResume() {
		for (AbstractAdNetwork network : this.networks) {
			network.onActivityResume();
		}
	}

	public void onPause() {
		for (AbstractAdNetwork network : this.networks) {
			network.onActivityPause();
		}
	}

	public void onDestroy() {
		for (AbstractAdNetwork network : this.networks) {
			network.onActivityDestroy();
		}
	}

	// Returns true when back is held: a network blocked it before hearing of the press.
	public boolean onBackPressed() {
		boolean block = false;
		for (AbstractAdNetwork network : this.networks) {
			block |= network.blockBackButton();
		}
		for (AbstractAdNetwork network : this.networks) {
			network.onActivityonBackPressed();
		}
		return block;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		for (AbstractAdNetwork network : this.networks) {
			handled |= network.onActivityKeyDown(keyCode, event);
		}
		return handled;
	}
}
