// Stand-in for RevMob's ad base: show() lays a plain "Ad" placeholder over the activity; a tap dismisses it.
package com.revmob.ads.internal;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.revmob.RevMobAdsListener;

public abstract class Ad {

	private final Activity mActivity;
	private final RevMobAdsListener mListener;
	private final String mKind;

	protected Ad(Activity activity, RevMobAdsListener listener, String kind) {
		mActivity = activity;
		mListener = listener;
		mKind = kind;
	}

	public RevMobAdsListener getListener() {
		return mListener;
	}

	public void show() {
		Log.d("RevMob", "show " + mKind);
		TextView placeholder = new TextView(mActivity);
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.DKGRAY);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ViewGroup) view.getParent()).removeView(view);
				Log.d("RevMob", "dismiss " + mKind);
				mListener.onRevMobAdDismissed();
			}
		});
		mActivity.addContentView(placeholder, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
