/*
 * Shows a single download (its progress, file icon, name, host, size and time left) and the pause,
 * resume and open buttons for it. The host activity must implement DownloadFragmentListener, and
 * button actions are passed to it. The item comes either from the database through reloadItem or
 * from a refresh intent through deliverRefresh. refreshControls then draws it according to its
 * status. A circle or square progress view is shown depending on the "visualization" preference,
 * and its state is copied across when that choice changes. The icon cache and the per-connection
 * speeds are set from outside by setters.
 */
package org.eltenix.filebox.dloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.FileIconCache;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;
import org.eltenix.filebox.dloader.view.DxBaseProgressView;

public class DownloadFragment extends Fragment implements View.OnClickListener {

	/**
	 * Item currently shown; null means no download to show.
	 */
	private Item mItem;
	/**
	 * Speeds indexed by the value from SystemUtils.getConnectionType; used only to estimate the
	 * time left for paused items.
	 */
	private long[] mDownloadSpeeds;

	/**
	 * Whichever of the circle or square view is visible; set by handleProgresViewChange and used
	 * by every refresh.
	 */
	private DxBaseProgressView mCurrentProgressView;
	private DxBaseProgressView mProgressCircle;
	private DxBaseProgressView mProgressSquare;
	private TextView mTitleText;
	private TextView mUrlText;
	private TextView mBytesText;
	private TextView mTimeLeftText;
	private ImageView mIconImage;
	private View mBottomBar;
	private View mBottomBarSeparator;
	private Button mResumeButton;
	private Button mPauseButton;
	private Button mOpenButton;

	private FileIconCache mIconCache;
	
	private DownloadFragmentListener mListener;

	public interface DownloadFragmentListener {
		void onPauseDownloads();
		void onResumeDownload(long rowId);
		void onCancelDownload(long rowId);
		void onFileOpen(File filePath);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (DownloadFragmentListener) activity;
		} catch (ClassCastException e) {
			// The cast is rethrown with the activity named, so a host that lacks the interface
			// fails here at attach time.
			throw new ClassCastException(activity.toString()
					+ " must implement DownloadFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.download_fragment,
				container, false);

		mProgressCircle = (DxBaseProgressView) view.findViewById(R.id.progressCircle);
        mProgressSquare = (DxBaseProgressView) view.findViewById(R.id.progressSquare);
		mIconImage = (ImageView) view.findViewById(R.id.iconImage);
		mTitleText = (TextView) view.findViewById(R.id.titleText);
		mUrlText = (TextView) view.findViewById(R.id.urlText);
		mBytesText = (TextView) view.findViewById(R.id.bytesText);
		mTimeLeftText = (TextView) view.findViewById(R.id.timeLeftText);
		mBottomBar = view.findViewById(R.id.bottomBar);
		mBottomBarSeparator = view.findViewById(R.id.bottomBarSeparator);
		mResumeButton = (Button) view.findViewById(R.id.resumeButton);
		mPauseButton = (Button) view.findViewById(R.id.pauseButton);
        mOpenButton = (Button) view.findViewById(R.id.openButton);

        // Picks and shows the progress view now, so mCurrentProgressView is set before
        // refreshControls first runs.
        handleProgresViewChange();

        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPauseButton.setOnClickListener(this);
		mResumeButton.setOnClickListener(this);
        mOpenButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.resumeButton:
            // The UI is updated at once for the button press, before the listener acts and before
            // any refresh arrives.
            mCurrentProgressView.setEnabled(true);
            mCurrentProgressView.setSecondaryText(null);
            mBytesText.setTextColor(getResources().getColor(R.color.download_text));
            mTimeLeftText.setTextColor(getResources().getColor(R.color.download_text));
			mListener.onResumeDownload(mItem.mRowId);
			break;
		case R.id.pauseButton:
		    mCurrentProgressView.setEnabled(false);
            mBytesText.setTextColor(getResources().getColor(R.color.download_text_disabled));
            mTimeLeftText.setTextColor(getResources().getColor(R.color.download_text_disabled));
			mListener.onPauseDownloads();
			break;
        case R.id.openButton:
            mListener.onFileOpen(mItem.mFilePath);
            break;
		}
	}

    @Override
    public void onResume() {
        LogUtils.logVeryVerbose("DownloadFragment.onResume");
        super.onResume();
        // Picks up a visualization setting that may have been changed while the fragment was not
        // visible.
        handleProgresViewChange();
    }

    public void deliverRefresh(Intent intent) {
        // The current item is passed in along with the intent, and the result replaces mItem; the
        // controls are then redrawn.
        mItem = IntentUtils.unpackRefreshIntent(mItem, intent);
        refreshControls();
    }

    /**
     * Only replaces mItem; the caller must call refreshControls to show the new item.
     */
    public void reloadItem() {
        ContentResolver resolver = getActivity().getContentResolver();
        Item item;

        // A running download always wins.
        item = DataClient.getFirstRunningItem(resolver);
        if (item != null) {
        	mItem = item;
        	return;
        }

        item = DataClient.getFirstPendingItem(resolver);
        Item historyItem = DataClient.getFirstHistoryItem(resolver);

        long itemTime = -1;
        if (item != null) itemTime = item.mLastModified;

        long historyItemTime = -1;
        if (historyItem != null) historyItemTime = historyItem.mLastModified;

        // Otherwise the more recently modified of the first pending and first history item wins,
        // and a tie goes to the pending item. For example, pending 500 and history 700 gives the
        // history item. A missing item counts as -1, so the other one is chosen, and if both are
        // missing mItem becomes null.
        if ((item != null) && (itemTime >= historyItemTime))
        	mItem = item;
        else if ((historyItem != null) && (historyItemTime >= itemTime))
        	mItem = historyItem;
        else 
        	mItem = null;
    }

    /**
     * Needs the view created and setIconCache called first, because every non-null item reads
     * mIconCache and every branch writes to the views.
     */
    public void refreshControls() {
        Resources res = getResources();

        if (mItem == null) {
        	// none
            mItem = null;
            mCurrentProgressView.setEnabled(false);
            // A max of 100 and a progress of 0 show an empty bar when there is nothing to display.
            mCurrentProgressView.setMax(100);
            mCurrentProgressView.setProgress(0);
            mCurrentProgressView.setPrimaryText("No downloads");
            mCurrentProgressView.setSecondaryText(null);
            mTitleText.setText(null);
            mUrlText.setText(null);
            mBytesText.setTextColor(getResources().getColor(R.color.download_text_disabled));
            mBytesText.setText(null);
            mTimeLeftText.setText(null);
            mBottomBar.setVisibility(View.GONE);
            mBottomBarSeparator.setVisibility(View.GONE);
        } else if (mItem.mStatus == ItemStatus.RUNNING) {
        	// running
            mCurrentProgressView.setEnabled(true);
            mCurrentProgressView.setMax(mItem.mBytesTotal);
            mCurrentProgressView.setProgress(mItem.mBytesDownloaded);
            // Rounding is turned on only when the total size divided by the speed is 20 or less.
            // For example, 1,000,000 bytes at 100,000 gives 10, so it is on. The speed > 0 check
            // prevents a division by zero.
            mCurrentProgressView.setProgressRounding(mItem.mSpeed > 0 && mItem.mBytesTotal/mItem.mSpeed <= 20);
            mCurrentProgressView.setPrimaryText(null);
            mCurrentProgressView.setSecondaryText(StringUtils.formatSpeed(res, mItem.mSpeed));
            String extension = FileUtils.getFileExtension(mItem.mFilePath);
            Drawable iconDrawable = mIconCache.getIcon(extension);
            mIconImage.setImageDrawable(iconDrawable);
            mTitleText.setText(mItem.mFilePath.getName());
            mUrlText.setText(Uri.parse(mItem.mDownloadUrl).getHost());
            mBytesText.setTextColor(res.getColor(R.color.download_text));
            mBytesText.setText(StringUtils.formatSizeProgress(res, mItem.mBytesDownloaded, mItem.mBytesTotal));
            mTimeLeftText.setTextColor(res.getColor(R.color.download_text));
            mTimeLeftText.setText(StringUtils.formatTimePeriod(res, mItem.mTimeLeft));
            mBottomBar.setVisibility(View.VISIBLE);
            mBottomBarSeparator.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            mResumeButton.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.GONE);
        } else if (mItem.mStatus == ItemStatus.WAITING) {
        	// waiting
            mCurrentProgressView.setEnabled(true);
            mCurrentProgressView.setMax(mItem.mBytesTotal);
            mCurrentProgressView.setProgress(mItem.mBytesDownloaded);
            mCurrentProgressView.setProgressRounding(false);
            mCurrentProgressView.setPrimaryText(res.getString(R.string.status_waiting));
            // In this state the time period goes into the progress view, and the separate
            // time-left text is cleared.
            mCurrentProgressView.setSecondaryText(StringUtils.formatTimePeriod(res, mItem.mTimeLeft));
            String extension = FileUtils.getFileExtension(mItem.mFilePath);
            Drawable iconDrawable = mIconCache.getIcon(extension);
            mIconImage.setImageDrawable(iconDrawable);
            mTitleText.setText(mItem.mFilePath.getName());
            mUrlText.setText(Uri.parse(mItem.mDownloadUrl).getHost());
            mBytesText.setTextColor(res.getColor(R.color.download_text));
            mBytesText.setText(StringUtils.formatSizeProgress(res, mItem.mBytesDownloaded, mItem.mBytesTotal));
            mTimeLeftText.setTextColor(res.getColor(R.color.download_text));
            mTimeLeftText.setText(null);
            mBottomBar.setVisibility(View.VISIBLE);
            mBottomBarSeparator.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            mResumeButton.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.GONE);
        } else if (mItem.mStatus == ItemStatus.PENDING) {
        	// paused
            mCurrentProgressView.setEnabled(false);
            mCurrentProgressView.setMax(mItem.mBytesTotal);
            mCurrentProgressView.setProgress(mItem.mBytesDownloaded);
            mCurrentProgressView.setPrimaryText(mItem.mStatus.getPrimaryStatusString(res));
            mCurrentProgressView.setSecondaryText(null);
            String extension = FileUtils.getFileExtension(mItem.mFilePath);
            Drawable iconDrawable = mIconCache.getIcon(extension);
            mIconImage.setImageDrawable(iconDrawable);
            mTitleText.setText(mItem.mFilePath.getName());
            mUrlText.setText(Uri.parse(mItem.mDownloadUrl).getHost());
            mBytesText.setTextColor(res.getColor(R.color.download_text_disabled));
            mBytesText.setText(StringUtils.formatSizeProgress(res, mItem.mBytesDownloaded, mItem.mBytesTotal));
            int connectionType = SystemUtils.getConnectionType(getActivity());
            // -1 stands for an unknown speed when no speeds have been set; it is passed as is to
            // calculateTimeLeft.
            long bps = -1;
            if (mDownloadSpeeds != null) {
            	bps = mDownloadSpeeds[connectionType];
            }
            // For example, 10,000,000 total with 4,000,000 downloaded leaves 6,000,000 bytes for
            // the estimate.
            long bytesLeft = mItem.mBytesTotal-mItem.mBytesDownloaded;
            long timeLeft = HttpUtils.calculateTimeLeft(bytesLeft, bps);
            mTimeLeftText.setTextColor(res.getColor(R.color.download_text_disabled));
            mTimeLeftText.setText(StringUtils.formatTimePeriod(res, timeLeft));
            mBottomBar.setVisibility(View.VISIBLE);
            mBottomBarSeparator.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.GONE);
            mResumeButton.setVisibility(View.VISIBLE);
            // The label says "resume" once some bytes exist and "start" when nothing has been
            // downloaded yet.
            mResumeButton.setText(mItem.mBytesDownloaded > 0 ? R.string.button_resume_single : R.string.button_start_single);
            mOpenButton.setVisibility(View.GONE);
        } else if (mItem.mStatus == ItemStatus.SUCCESS) {
        	// success
            mCurrentProgressView.setEnabled(true);
            mCurrentProgressView.setMax(mItem.mBytesTotal);
            mCurrentProgressView.setProgress(mItem.mBytesDownloaded);
            mCurrentProgressView.setPrimaryText(mItem.mStatus.getPrimaryStatusString(res));
            mCurrentProgressView.setSecondaryText(null);
            String extension = FileUtils.getFileExtension(mItem.mFilePath);
            Drawable iconDrawable = mIconCache.getIcon(extension);
            mIconImage.setImageDrawable(iconDrawable);
            mTitleText.setText(mItem.mFilePath.getName());
            mUrlText.setText(Uri.parse(mItem.mDownloadUrl).getHost());
            mBytesText.setTextColor(res.getColor(R.color.download_text));
            // Completed items show only the total size, not a downloaded/total pair.
            mBytesText.setText(StringUtils.formatSize(res, mItem.mBytesTotal));
            mTimeLeftText.setText(null);
            mBottomBar.setVisibility(View.VISIBLE);
            mBottomBarSeparator.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.GONE);
            mResumeButton.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.VISIBLE);
        } else {
        	// other statuses
            mCurrentProgressView.setEnabled(false);
            mCurrentProgressView.setMax(mItem.mBytesTotal);
            mCurrentProgressView.setProgress(mItem.mBytesDownloaded);
            mCurrentProgressView.setPrimaryText(mItem.mStatus.getPrimaryStatusString(res));
            mCurrentProgressView.setSecondaryText(mItem.mStatus.getSecondaryStatusString(res));
            String extension = FileUtils.getFileExtension(mItem.mFilePath);
            Drawable iconDrawable = mIconCache.getIcon(extension);
            mIconImage.setImageDrawable(iconDrawable);
            mTitleText.setText(mItem.mFilePath.getName());
            mUrlText.setText(Uri.parse(mItem.mDownloadUrl).getHost());
            mBytesText.setTextColor(getResources().getColor(R.color.download_text_disabled));
            mBytesText.setText(StringUtils.formatSizeProgress(res, mItem.mBytesDownloaded, mItem.mBytesTotal));
            mTimeLeftText.setText(null);
            // No buttons are offered for failed or other statuses, so the whole bottom bar is
            // hidden.
            mBottomBar.setVisibility(View.GONE);
            mBottomBarSeparator.setVisibility(View.GONE);
        }
    }

    public void handleProgresViewChange() {
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Any value other than "square", including a missing preference, selects the circle.
        String visualization = settings.getString("visualization", "circle");

        DxBaseProgressView selectedView;
        if (visualization.equals("square")) {
        	selectedView = mProgressSquare;
        } else {
        	selectedView = mProgressCircle;
        }

        // selected view has changed
    	if (mCurrentProgressView != selectedView) {

    		// a view was already displayed -> copy its attributes
    		if (mCurrentProgressView != null) {
    			// The state of the old view is read before the switch so that changing the
    			// visualization keeps the current progress and texts on screen. This also applies
    			// when mCurrentProgressView still refers to a view from an earlier onCreateView.
    			boolean enabled = mCurrentProgressView.isEnabled();
    			long max = mCurrentProgressView.getMax();
    			long progress = mCurrentProgressView.getProgress();
    			boolean round = mCurrentProgressView.getProgressRounding();
    			CharSequence text1 = mCurrentProgressView.getPrimaryText();
    			CharSequence text2 = mCurrentProgressView.getSecondaryText();

                // Both views are hidden first, so exactly one is visible after the switch.
                mProgressCircle.setVisibility(View.GONE);
            	mProgressSquare.setVisibility(View.GONE);
            	mCurrentProgressView = selectedView;
    			mCurrentProgressView.setVisibility(View.VISIBLE);
    			mCurrentProgressView.setEnabled(enabled);
    			mCurrentProgressView.setMax(max);
    			mCurrentProgressView.setProgress(progress);
    			mCurrentProgressView.setProgressRounding(round);
    			mCurrentProgressView.setPrimaryText(text1);
    			mCurrentProgressView.setSecondaryText(text2);  
    		}

    		// no view displayed yet -> nothing to copy
    		else {
                mProgressCircle.setVisibility(View.GONE);
                mProgressSquare.setVisibility(View.GONE);
                mCurrentProgressView = selectedView;
                mCurrentProgressView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    public void setAdView(View adView) {
    	// Needs the fragment's view to exist. Any previous ad is removed first, and passing null
    	// just leaves the container empty.
    	ViewGroup container = (ViewGroup) getView().findViewById(R.id.adContainer);
        container.removeAllViews();
        if (adView != null) {
        	container.addView(adView);
        }
    }

    public void setIconCache(FileIconCache iconCache) {
    	mIconCache = iconCache;
    }
    
    public void setDownloadSpeeds(long[] downloadSpeeds) {
    	mDownloadSpeeds = downloadSpeeds;
    }
    
}
