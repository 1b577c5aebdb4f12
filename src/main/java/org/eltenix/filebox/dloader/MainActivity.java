/*
 * Runs the downloader's main screen, with three tab fragments for the current download, the queue
 * and the history, and turns their callbacks into service starts, local broadcasts and
 * content-resolver updates. The selected tab is kept in a DxTabHost, which action-bar tabs drive
 * through TheTabListener when an action bar exists. onCreate gives every fragment one icon cache,
 * gives the download and queue fragments one speed array, picks the opening tab from intent
 * extras, and repairs queue rows while DownloadService is not running. A cursor loader over the
 * last day of download statistics rewrites that speed array. Refresh broadcasts arrive only
 * between onResume and onPause, and one banner view is moved to whichever tab is shown.
 */
package org.eltenix.filebox.dloader;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.garvelia.ads.wrapper.PloomWrapperActivity1439384186912;

import java.io.File;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.FileIconCache;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.RatingUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;
import org.eltenix.filebox.dloader.utils.UIUtils;
import org.eltenix.filebox.dloader.view.BannerView;
import org.eltenix.filebox.dloader.view.DxTabHost;

public class MainActivity extends PloomWrapperActivity1439384186912 implements LoaderManager.LoaderCallbacks<Cursor>,
		DownloadFragment.DownloadFragmentListener, HistoryFragment.HistoryFragmentListener,
		QueueFragment.QueueFragmentListener, DxTabHost.OnTabChangeListener {

	// Constants

	public static final int TAB_DOWNLOAD = 0;
	/**
	 * These indices also match the order in which onCreate adds the action-bar tabs, so
	 * setSelectedNavigationItem and mTabHost use the same numbering.
	 */
	public static final int TAB_QUEUE = 1;
	public static final int TAB_HISTORY = 2;

	// Members

	DxTabHost mTabHost;

	private DownloadFragment mDownloadFragment;
	private QueueFragment mQueueFragment;
	private HistoryFragment mHistoryFragment;
	/**
	 * Created once in onCreate, and onTabChanged gives it to at most one fragment at a time.
	 */
	private BannerView mAdView;

	/**
	 * All three fragments get this instance, and onDestroy clears it.
	 */
	private FileIconCache mIconCache;

	/**
	 * Read once in onCreate, it decides whether tab changes go through the action bar or straight
	 * to mTabHost.
	 */
	private boolean mHasActionBar;
	/**
	 * Created lazily on the first onResume and then kept, so onPause unregisters the same instance
	 * that was registered.
	 */
	private DataUpdateReceiver mDataUpdateReceiver;

	// default download speeds per connection type (bytes per second)
	private long[] mDownloadSpeeds = new long[] { Constants.DEFAULT_SPEED_UNKNOWN, Constants.DEFAULT_SPEED_UNKNOWN,
			Constants.DEFAULT_SPEED_WIFI, Constants.DEFAULT_SPEED_2G, Constants.DEFAULT_SPEED_3G, Constants.DEFAULT_SPEED_4G };

	// Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create async worker thread only for first activity run
		if (savedInstanceState == null) {
			startService(IntentUtils.createAsyncCommandIntent(this, AsyncService.COMMAND_BACKGROUND_INITIALIZE));
		}

		mHasActionBar = UIUtils.hasActionBar();

		// This is the only loader (id 0), and its callbacks fill mDownloadSpeeds.
		getSupportLoaderManager().initLoader(0, null, this);

		// layout preparation
		setContentView(R.layout.main);
		mTabHost = (DxTabHost) findViewById(R.id.tabs);
		mTabHost.setLabels(getResources().getStringArray(R.array.tabs));
		mTabHost.setOnTabChangedListener(this);

		mIconCache = new FileIconCache(this);

		// fragments of the tab layout
		mDownloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.downloadFragment);
		mDownloadFragment.setIconCache(mIconCache);
		// onLoadFinished writes into this array in place and never reassigns the field, so the
		// object passed here stays the one the activity updates.
		mDownloadFragment.setDownloadSpeeds(mDownloadSpeeds);

		mQueueFragment = (QueueFragment) getSupportFragmentManager().findFragmentById(R.id.queueFragment);
		mQueueFragment.setIconCache(mIconCache);
		mQueueFragment.setDownloadSpeeds(mDownloadSpeeds);

		mHistoryFragment = (HistoryFragment) getSupportFragmentManager().findFragmentById(R.id.historyFragment);
		mHistoryFragment.setIconCache(mIconCache);

		// AD
		mAdView = new BannerView(this);
		// The ad is requested now, but no fragment shows it until onTabChanged places it.
		mAdView.requestAd();

		int activeTab = TAB_DOWNLOAD;

		if (mHasActionBar) {
			// With an action bar, the host's own tab strip is hidden, yet mTabHost.getCurrentTab()
			// is still what refreshFragments and onPrepareOptionsMenu read.
			mTabHost.setShowTabs(false);
			ActionBar bar = getActionBar();

			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

			bar.setTitle(R.string.title_main);

			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			ActionBar.Tab download = bar.newTab();
			download.setText(R.string.tab_download);
			download.setTabListener(new TheTabListener(TAB_DOWNLOAD));
			bar.addTab(download);

			ActionBar.Tab queue = bar.newTab();
			queue.setText(R.string.tab_queue);
			queue.setTabListener(new TheTabListener(TAB_QUEUE));
			bar.addTab(queue);

			ActionBar.Tab history = bar.newTab();
			history.setText(R.string.tab_history);
			history.setTabListener(new TheTabListener(TAB_HISTORY));
			bar.addTab(history);
		}

		// new download available ?
		Intent intent = getIntent();
		boolean newDownload = intent.getBooleanExtra("DownloadStarted", false);
		boolean downloadCompleted = intent.getBooleanExtra("DownloadCompleted", false);
		boolean downloadFailed = intent.getBooleanExtra("DownloadFailed", false);
		// A finished or failed download wins over a start flag. An intent with both
		// DownloadStarted and DownloadCompleted set opens History, and with no flags and no
		// running service the Queue tab opens.
		if (downloadCompleted || downloadFailed) {
			activeTab = TAB_HISTORY;
		} else if (newDownload || DownloadService.mIsRunning) {
			activeTab = TAB_DOWNLOAD;
		} else {
			activeTab = TAB_QUEUE;
		}

		setCurrentTab(activeTab);

		// application settings
		HttpUtils.setupUserAgent(this);

		// DB integrity operations while the download service is not running
		if (!DownloadService.mIsRunning && DataClient.getFirstRunningItemRowId(this.getContentResolver()) > 0) {
			// Called only when some row is still marked running although no service runs, and the
			// number of repaired rows is logged.
			int fixedItems = DataClient.fixRunningItems(this.getContentResolver());
			LogUtils.logWarning("DB: fixed invalid active items " + fixedItems);
		}

		// queue order is fixed only while the download service is not running
		if (!DownloadService.mIsRunning)
			DataClient.fixItemsQueueOrder(this.getContentResolver());

		// History summary (download counts) decides whether to ask for an app rating
		DataClient.HistorySummary summary = DataClient.getHistorySummary(this.getContentResolver());
		RatingUtils.checkAppRating(this, summary.mTotalItems, summary.mSuccessfulItems);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Makes the same tab choice as onCreate, for an intent delivered to the activity while it
		// is already running.
		int activeTab = TAB_DOWNLOAD;

		// new download available ?
		boolean newDownload = intent.getBooleanExtra("DownloadStarted", false);
		boolean downloadCompleted = intent.getBooleanExtra("DownloadCompleted", false);
		boolean downloadFailed = intent.getBooleanExtra("DownloadFailed", false);
		if (downloadCompleted || downloadFailed) {
			activeTab = TAB_HISTORY;
		} else if (newDownload || DownloadService.mIsRunning) {
			activeTab = TAB_DOWNLOAD;
		} else {
			activeTab = TAB_QUEUE;
		}

		setCurrentTab(activeTab);

		// update current intent
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Cached icons are released before the field is dropped.
		mIconCache.clear();
		mIconCache = null;
		mAdView.destory();
		super.onDestroy();
	}

	/**
	 * With an action bar, selecting the navigation item reaches mTabHost through
	 * TheTabListener.onTabSelected; otherwise mTabHost is set directly.
	 */
	private void setCurrentTab(int tabIndex) {
		if (mHasActionBar) {
			getActionBar().setSelectedNavigationItem(tabIndex);
		} else {
			mTabHost.setCurrentTab(tabIndex);
		}
	}

	@Override
	protected void onResume() {
		LogUtils.logVeryVerbose("MainActivity.onResume");
		super.onResume();

		// update the UI with the status of the app
		refreshFragments();
		// The banner's lifecycle follows the activity's and pairs with pause in onPause.
		mAdView.resume();

		// register for the notification events
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		if (mDataUpdateReceiver == null)
			mDataUpdateReceiver = new DataUpdateReceiver();
		// The registration pairs with the unregister in onPause, so refreshes reach the UI only
		// while the activity is in the foreground.
		broadcastManager.registerReceiver(mDataUpdateReceiver, new IntentFilter("org.eltenix.filebox.dloader.ActionRefresh"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
		// unregister for the notification events
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		if (mDataUpdateReceiver != null)
			broadcastManager.unregisterReceiver(mDataUpdateReceiver);
	}

	@Override
	public void onTabChanged(int tabIndex, int previousTabIndex) {
		// The other fragments are cleared before the selected tab's fragment receives the banner.
		switch (tabIndex) {
		case TAB_DOWNLOAD:
			// hide ad on other tabs
			mQueueFragment.setAdView(null);
			mHistoryFragment.setAdView(null);
			mDownloadFragment.setAdView(mAdView);
			break;

		case TAB_QUEUE:
			// hide ad on other tabs
			mDownloadFragment.setAdView(null);
			mHistoryFragment.setAdView(null);
			mQueueFragment.setAdView(mAdView);
			break;

		case TAB_HISTORY:
			// hide ad on other tabs
			mDownloadFragment.setAdView(null);
			mQueueFragment.setAdView(null);
			mHistoryFragment.setAdView(mAdView);
			break;

		default:
			break;
		}

		// Reselecting the same tab still places the banner but skips the menu rebuild and refresh.
		if (tabIndex != previousTabIndex) {
			if (UIUtils.hasActionBar()) {
				// The menu is invalidated so onPrepareOptionsMenu rebuilds it for the new tab.
				invalidateOptionsMenu();
			}

			refreshFragments();
		}
	}

	// Menu operations

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every preparation, so the History tab shows
		// history_options and the other tabs show main_options.
		menu.clear();
		if (mTabHost.getCurrentTab() == TAB_HISTORY) {
			getMenuInflater().inflate(R.menu.history_options, menu);
		} else {
			getMenuInflater().inflate(R.menu.main_options, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.addLinkItem:
			startActivity(IntentUtils.createSaveActivityIntent(this));
			break;
		case R.id.clearHistoryItem:
			onClearHistory();
			break;
		case R.id.settingsItem:
			startActivity(IntentUtils.createSettingsActivityIntent(this));
			break;
		default:
			// Items this activity does not handle are passed to the default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	// Broadcast Receiver

	class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the download fragment gets these refreshes; the queue and history fragments
			// update through refreshFragments.
			mDownloadFragment.deliverRefresh(intent);
		}
	}

	/**
	 * Maps one action-bar tab to its tab index and forwards selection to mTabHost, while unselect
	 * and reselect are ignored.
	 */
	class TheTabListener implements ActionBar.TabListener {
		int mTabId;

		public TheTabListener(int tabId) {
			mTabId = tabId;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mTabHost.setCurrentTab(mTabId);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};

	// Control

	public void refreshFragments() {
		// Only the visible tab's fragment is refreshed, and an index outside the three tabs does
		// nothing.
		switch (this.mTabHost.getCurrentTab()) {
		case TAB_DOWNLOAD:
			// The download tab reloads its item before redrawing its controls.
			mDownloadFragment.reloadItem();
			mDownloadFragment.refreshControls();
			break;
		case TAB_QUEUE:
			mQueueFragment.refreshControls();
			break;
		case TAB_HISTORY:
			mHistoryFragment.refreshControls();
			break;
		}
	}

	// DownloadFragment Listener

	@Override
	public void onResumeDownload(long rowId) {
		// Starts the download service for one row and then shows the download tab.
		startService(IntentUtils.createDownloadServiceIntent(this, rowId));
		setCurrentTab(TAB_DOWNLOAD);
	}

	@Override
	public void onResumeDownloads() {
		// The service intent carries no row id, unlike onResumeDownload.
		startService(IntentUtils.createDownloadServiceIntent(this));
		setCurrentTab(TAB_DOWNLOAD);
	}

	@Override
	public void onPauseDownloads() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Pausing is sent as an in-process broadcast rather than a service start.
		broadcastManager.sendBroadcast(IntentUtils.createServiceCommandIntent(DownloadService.COMMAND_PAUSE));
	}

	@Override
	public void onCancelDownload(long rowId) {
		LogUtils.logVeryVerbose("onCancelDownload: rowId = %d", rowId);
		// the item being downloaded right now is not updated here
		if (!DownloadService.mIsRunning || DownloadService.mRowId != rowId) {
			DataClient.updateQueueItemStatus(this.getContentResolver(), rowId, ItemStatus.CANCELLED);
		}
	}

	@Override
	public void onRetryDownload(long rowId) {
		Item passedItem = DataClient.getHistoryItem(this.getContentResolver(), rowId);
		passedItem.mStatus = ItemStatus.PENDING;
		// The row is placed one below the current minimum queue order, so a minimum of 3 gives 2.
		passedItem.mQueueOrder = DataClient.getItemsMinQueueOrder(this.getContentResolver()) - 1;
		passedItem.mRetryCount = 0;
		passedItem.mHeaderETag = null;
		// Clearing the retry count, ETag and byte count makes the retry start the file from zero
		// instead of resuming.
		passedItem.mBytesDownloaded = 0;

		DataClient.updateHistoryItem(this.getContentResolver(), passedItem);
		// The row is saved before the service is started for it.
		onResumeDownload(rowId);
	}

	// HistoryFragment Listener

	public void onClearHistory() {
		// The clear runs only if the user confirms the dialog; cancel has no action.
		Runnable okAction = new Runnable() {
			@Override
			public void run() {
				startService(IntentUtils.createAsyncCommandIntent(MainActivity.this, AsyncService.COMMAND_CLEAR_HISTORY));
			}
		};

		SystemUtils.showAlertDialogWtihRunnable(this, R.string.dialog_title_clear_history, R.string.dialog_text_clear_history,
				R.string.button_ok, okAction, R.string.button_cancel, null);
	}

	@Override
	public void onClearHistoryItem(long rowId) {
		// Deleting the row is left to the async service, which receives the row id.
		startService(IntentUtils.createAsyncCommandIntent(this, AsyncService.COMMAND_CLEAR_HISTORY_ITEM, rowId));
	}

	@Override
	public void onFileOpen(File file) {
		// The file is opened only if an app can handle it; otherwise a dialog explains that none
		// is available.
		if (SystemUtils.isOpenFileAvailable(this, file)) {
			startActivity(IntentUtils.createOpenFileIntent(file));
		} else {
			SystemUtils.showOpenAppUnavailableDialog(this, file);
		}
	}

	// Loader

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// download statistics of the last day
		long timeYesterday = System.currentTimeMillis() - android.text.format.DateUtils.DAY_IN_MILLIS;
		// For example, if now is 200000000 ms, the selection becomes "Date > 113600000", which is
		// now minus 86400000.
		return new CursorLoader(this, Download.Stats.CONTENT_URI, Download.Stats.PROJECTION_ALL, "Date > " + timeYesterday,
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Six slots, one per connection type, the same layout as mDownloadSpeeds.
		long[] totalBytes = new long[6];
		long[] totalTimesTaken = new long[6];

		// A cursor handed back again (e.g. after a configuration change) sits past its last row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			int connectionType = cursor.getInt(cursor.getColumnIndex("ConnectionType"));
			// The range check keeps out-of-range types from indexing past the arrays; every type up
			// to CONNECTION_CELL_4G (5) is summed.
			if (SystemUtils.CONNECTION_UNKNOWN <= connectionType && connectionType < totalBytes.length) {
				totalBytes[connectionType] += cursor.getLong(cursor.getColumnIndex("Bytes"));
				totalTimesTaken[connectionType] += cursor.getLong(cursor.getColumnIndex("TimeTaken"));
			}
		}

		// Only types from CONNECTION_WIFI through CONNECTION_CELL_4G are recomputed, and lower
		// slots keep their defaults.
		for (int i = SystemUtils.CONNECTION_WIFI; i <= SystemUtils.CONNECTION_CELL_4G; ++i) {
			// A type needs both bytes and time to get a new speed. For example, WiFi rows of 1000
			// and 500 bytes taking 2 and 3 give calculateSpeed(1500, 5); types without data keep
			// their previous value.
			if (totalBytes[i] > 0 && totalTimesTaken[i] > 0)
				mDownloadSpeeds[i] = HttpUtils.calculateSpeed(totalBytes[i], totalTimesTaken[i]);
		}

		Resources res = getResources();
		LogUtils.logVeryVerbose("Speeds: Non=%s, Unk=%s, WiFi=%s, 2G=%s, 3G=%s, 4G=%s", StringUtils.formatSpeed(res, mDownloadSpeeds[0]),
				StringUtils.formatSpeed(res, mDownloadSpeeds[1]), StringUtils.formatSpeed(res, mDownloadSpeeds[2]),
				StringUtils.formatSpeed(res, mDownloadSpeeds[3]), StringUtils.formatSpeed(res, mDownloadSpeeds[4]),
				StringUtils.formatSpeed(res, mDownloadSpeeds[5]));
	}

	/**
	 * Nothing needs releasing here, because the speeds were already copied out of the cursor into
	 * longs.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}
}
