// Stand-in for the ad framework's network base: keeps the screen's options for one network; its lifecycle does nothing.
package com.garvelia.ads;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.garvelia.ads.data.vo.AppScreenVO;
import com.garvelia.ads.data.vo.OptionVO;

public abstract class AbstractAdNetwork {

	protected Activity context;
	protected ViewGroup bannerContainer;
	// null when the screen gives this network no option of that kind
	protected OptionVO firstNetworkOptionVO;
	protected OptionVO bannerOptionVO;
	protected OptionVO introOptionVO;
	protected OptionVO exitOptionVO;

	public AbstractAdNetwork(String code, AppScreenVO appScreenVO, Activity activity, ViewGroup bannerContainer) {
		this.context = activity;
		this.bannerContainer = bannerContainer;
		this.firstNetworkOptionVO = appScreenVO.getOptionVO(code, AppScreenVO.NETWORK);
		this.bannerOptionVO = appScreenVO.getOptionVO(code, AppScreenVO.BANNER);
		this.introOptionVO = appScreenVO.getOptionVO(code, AppScreenVO.INTRO);
		this.exitOptionVO = appScreenVO.getOptionVO(code, AppScreenVO.EXIT);
	}

	public void onActivityCreate() {
	}

	public void onActivityResume() {
	}

	public void onActivityPause() {
	}

	public void onActivityDestroy() {
	}

	public boolean blockBackButton() {
		return false;
	}

	public void onActivityonBackPressed() {
	}

	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
