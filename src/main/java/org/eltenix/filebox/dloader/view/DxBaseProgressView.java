/*
 * Holds the progress state shared by progress views: a maximum, a progress value, a rounding flag
 * and two texts. Subclasses read the protected fields when they draw. Every setter calls
 * invalidate so the change is redrawn.
 */
package org.eltenix.filebox.dloader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class DxBaseProgressView extends View {

	protected long mMax = 100, mProgress = 0;
	protected boolean mProgressRounding;
	protected CharSequence mPrimaryText, mSecondaryText;

	public DxBaseProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public long getMax() {
		return mMax;
	}

	public void setMax(long max) {
		// The maximum is never below 1, so subclasses can divide by mMax. For example, setMax(0)
		// stores 1. Progress is also reset, so call this before setProgress.
		mMax = (max > 0) ? max : 1;
		mProgress = 0;
		invalidate();
	}

	public long getProgress() {
		return mProgress;
	}

	public void setProgress(long progress) {
		// Progress is clamped to [0, mMax]; with max 100, setProgress(150) stores 100 and
		// setProgress(-3) stores 0.
		mProgress = (progress < 0) ? 0 : (progress > mMax) ? mMax : progress;
		invalidate();
	}

	public boolean getProgressRounding() {
		return mProgressRounding;
	}

	public void setProgressRounding(boolean progressRounding) {
		mProgressRounding = progressRounding;
		invalidate();
	}

	public CharSequence getPrimaryText() {
		return mPrimaryText;
	}

	public void setPrimaryText(CharSequence text) {
		mPrimaryText = text;
		invalidate();
	}

	public CharSequence getSecondaryText() {
		return mSecondaryText;
	}

	public void setSecondaryText(CharSequence text) {
		mSecondaryText = text;
		invalidate();
	}

}
