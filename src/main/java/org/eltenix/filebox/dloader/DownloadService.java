/*
 * Runs queued downloads one after another in the background. processPendingRequests takes the
 * first pending queue row from DataClient, marks and skips rows that are past the retry limit, and
 * starts a DownloadThread for the row it keeps. The thread's callbacks write progress and outcome
 * back to the queue row, send local refresh broadcasts and post notifications. On success or
 * failure they call processPendingRequests again, so the queue drains as a chain; a stop ends the
 * service instead. Cancel and pause commands arrive as local broadcasts through CommandReceiver,
 * and the static mRowId keeps onStartCommand from launching a second transfer while one runs.
 */
package org.eltenix.filebox.dloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.engine.HttpDownloadThread;
import org.eltenix.filebox.dloader.utils.Constants;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;

public class DownloadService extends Service {
	/**
	 * These are the values of the ServiceCommand extra that CommandReceiver switches on; any other
	 * value is ignored.
	 */
	public static final int COMMAND_CANCEL		= 100;
	public static final int COMMAND_PAUSE		= 101;
	/**
	 * Set true in onCreate and false in onDestroy; because it is static, any class can read it
	 * without binding.
	 */
	public static volatile boolean mIsRunning	= false;
	/**
	 * Holds the row id of the item downloading now, or Item.INVALID_ROW_ID between downloads.
	 * onStartCommand starts work only while it is not positive, and onCancelDownload compares
	 * against it.
	 */
	public static volatile long mRowId		= Item.INVALID_ROW_ID;
	
	/**
	 * Cleared after a single-row run or after a disk write or unknown failure;
	 * processPendingRequests then stops the service instead of taking the next row.
	 */
	private boolean mContinueDownload;
	/**
	 * True when the start intent carried a RowId extra; each success or failure then clears
	 * mContinueDownload, so only one row runs.
	 */
	private boolean mSingleDownload;
	
	/**
	 * Holds the active transfer, or null once a terminal callback has finished it; requestStop on
	 * it is how pause and onDestroy end a download.
	 */
	private DownloadThread mDownloadThread;
	private LocalBroadcastManager mBroadcastManager;
	private CommandReceiver mCommandReceiver;
	private Item mItem;
	
	
	/********** Service Methods **********/
	
	@Override
	public void onCreate() {
		final IntentFilter filter;
		
		// The running flag is set before the command receiver is registered; onDestroy clears it
		// only after asking the thread to stop.
		mIsRunning = true;
		super.onCreate ();
		
		/* Create and register the CommandReceiver */
		mCommandReceiver = new CommandReceiver ();
		mBroadcastManager = LocalBroadcastManager.getInstance (this);
		filter = new IntentFilter ("org.eltenix.filebox.dloader.ActionDownloadCommand");
		mBroadcastManager.registerReceiver (mCommandReceiver, filter);
	}
	
	/**
	 * The receiver is unregistered before the thread is asked to stop, so no cancel or pause
	 * command reaches a service that is shutting down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy ();
		
		/* Unregister the CommandReceiver */
		mBroadcastManager.unregisterReceiver (mCommandReceiver);
		
		/* Stop the Downloading Thread */
		if (mDownloadThread!=null) {mDownloadThread.requestStop ();}
		mIsRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a row is downloading (mRowId positive) only returns START_STICKY; the
		// running chain reaches newly queued rows after the current one finishes.
		if (mRowId<=0) {
			/* Start the Service */
			mContinueDownload = true;
			// A null intent, which the system passes when it restarts a sticky service, counts as
			// a full-queue run.
			mSingleDownload = (intent!=null)?(intent.getLongExtra ("RowId", Item.INVALID_ROW_ID)!=Item.INVALID_ROW_ID):false;
			processPendingRequests ();
		}
		
		return START_STICKY;
	}
	
	/**
	 * This is called from onStartCommand and again after each success or failure.
	 * DataClient.fixRunningItems runs first, then the continue flag and the connection are
	 * checked, and only then is a row taken. Because of this order, a stop request or a lost
	 * connection ends the service without starting a transfer.
	 */
	public void processPendingRequests() {
		LogUtils.logVerbose ("Process Pending Request...");
		
		/* Fix any bad Download Items */
		DataClient.fixRunningItems (getContentResolver ());
		
		/* Check if the Service should continue */
		if (!mContinueDownload) {
			LogUtils.logVerbose ("Do not continue received. Stopping Service...");
			stopSelf ();
			return;
		}
		
		/* Check if there is any connection */
		if (SystemUtils.getConnectionType (DownloadService.this)==SystemUtils.CONNECTION_NONE) {
			LogUtils.logVerbose ("No connection. Stopping Service...");
			stopSelf ();
			return;
		}
		
		/* Process the next Pending Request */
		while (true) {
			// The loop only serves to skip rows whose retry count has reached
			// Constants.MAX_RETRY_COUNT; each such row is marked
			// FAILURE_SERVER_RETRY_COUNT_REACHED and the first pending row is read again. If the
			// limit were 3, a row at count 3 would be marked and one at 2 started. When no row is
			// left, mRowId becomes invalid and the service stops.
			mItem = DataClient.getFirstPendingItem (getContentResolver ());
			mRowId = (mItem!=null)?mItem.mRowId:Item.INVALID_ROW_ID;
			if (mRowId==Item.INVALID_ROW_ID) {
				LogUtils.logVerbose ("No more pending downloads. Stopping Service...");
				stopSelf ();
				break;
			}
			
			/* Start Downloading */
			if (mItem.mRetryCount<Constants.MAX_RETRY_COUNT) {
				LogUtils.logVerbose ("Service starting download... RowId = " + mRowId);
				mDownloadThread = new DownloadThread (mItem);
				mDownloadThread.start ();
				break;
			} else {DataClient.updateQueueItemStatus (getContentResolver (), mRowId, ItemStatus.FAILURE_SERVER_RETRY_COUNT_REACHED);}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * A cancel for the row that is downloading now is only logged and leaves its status alone; any
	 * other row is marked CANCELLED in the queue.
	 */
	private void onCancelDownload(long rowId) {
		if (rowId==mRowId) {
			LogUtils.logVerbose ("IGNORED CANCEL ID=%d", rowId);
		} else {
			LogUtils.logVerbose ("CANCEL ID=%d", rowId);
			DataClient.updateQueueItemStatus (getContentResolver (), rowId, ItemStatus.CANCELLED);
		}
	}
	
	/**
	 * Pausing stops only the active transfer; queued rows keep their status.
	 */
	private void onPauseDownloads() {
		LogUtils.logVerbose ("PAUSE");
		if (mDownloadThread!=null) {mDownloadThread.requestStop ();}
	}
	
	
	/********** Private Classes **********/
	
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 matches no case, so an intent without the extra does nothing.
			int serviceCommand = intent.getIntExtra ("ServiceCommand", -1);
			switch (serviceCommand) {
				case COMMAND_CANCEL:
					onCancelDownload (intent.getLongExtra ("RowId", Item.INVALID_ROW_ID));
					break;
				case COMMAND_PAUSE:
					onPauseDownloads ();
					break;
			}
		}
	}
	
	/**
	 * As an inner class it reads and writes the service's mItem, mRowId, flags and broadcast
	 * manager directly. Each terminal callback (onSuccess, onStop, onFailure) clears mRowId and
	 * mDownloadThread.
	 */
	public class DownloadThread extends HttpDownloadThread {
		/**
		 * Holds the time of the last queue write; onDownloadStart seeds it and onDownloadUpdate
		 * uses it to throttle writes.
		 */
		private long	mLastDbUpdate;
		
		public DownloadThread(Item downloadItem) {super (DownloadService.this, downloadItem);}
		
		/**
		 * Marks the row WAITING and writes it to the queue; onWaitUpdate afterwards only
		 * broadcasts the new countdown and does not touch the database.
		 */
		@Override
		protected void onWaitStart(long timeLeft) {
			LogUtils.logVerbose ("OnWaitStart for RowID = " + mRowId + ", TimeLeft = " + timeLeft);
			
			mItem.mStatus = ItemStatus.WAITING;
			mItem.mTimeLeft = timeLeft;
			DataClient.updateQueueItem (getContentResolver (), mItem);
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
		}
		
		@Override
		protected void onWaitUpdate(long timeLeft) {
			LogUtils.logVerbose ("OnWaitUpdate for RowID = " + mRowId + ", TimeLeft = " + timeLeft);
			
			mItem.mTimeLeft = timeLeft;
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
		}
		
		@Override
		protected void onDownloadStart(long totalBytes, long downloadedBytes, String eTag) {
			Intent activityIntent;
			Notification notification;
			PendingIntent pendingIntent;
			NotificationManager notificationManager;
			
			LogUtils.logVerbose ("OnDownloadStart for RowID = " + mRowId + ", Total = " + totalBytes + ", Downloaded = " + downloadedBytes + ", ETag = " + eTag);
			
			/* Update the queue item with the download info */
			mLastDbUpdate = System.currentTimeMillis ();
			// Speed and time left are reset to -1 until the first update supplies values; the row
			// is written at once, so the RUNNING status and the ETag are stored before any
			// progress arrives.
			mItem.mStatus = ItemStatus.RUNNING;
			mItem.mBytesTotal = totalBytes;
			mItem.mBytesDownloaded = downloadedBytes;
			mItem.mHeaderETag = eTag;
			mItem.mSpeed = -1;
			mItem.mTimeLeft = -1;
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
			DataClient.updateQueueItem (getContentResolver (), mItem);
			
			/* Create the intent */
			activityIntent = new Intent (getApplicationContext (), MainActivity.class);
			activityIntent.putExtra ("DownloadStarted", true);
			// Using the row id as the request code keeps one PendingIntent per download;
			// FLAG_UPDATE_CURRENT replaces the extras of an existing one that has the same code.
			pendingIntent = PendingIntent.getActivity (DownloadService.this, (int)mRowId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/* Create the notification */
			notification = new Notification (R.drawable.ic_stat_notify_download, getResources ().getString (R.string.notification_ticker_started), System.currentTimeMillis ());
			notification.setLatestEventInfo (getApplicationContext (), mItem.mFilePath.getName (), getResources ().getString (R.string.notification_text_progress), pendingIntent);
			
			/* Show the notification */
			notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
			notificationManager.cancel ((int)mRowId);	//** The casting operation can loose data
			notificationManager.notify ((int)mRowId, notification);
		}
		
		@Override
		protected void onDownloadUpdate(long totalBytes, long downloadedBytes, long speed, long timeLeft) {
			long currentTime;
			
			/* Send a status update broadcast */
			mItem.mBytesTotal = totalBytes;
			mItem.mBytesDownloaded = downloadedBytes;
			mItem.mSpeed = speed;
			mItem.mTimeLeft = timeLeft;
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
			
			/* Update the DB */
			currentTime = System.currentTimeMillis ();
			// The refresh broadcast goes out on every update, but the row is written only once
			// more than Constants.WRITE_DELAY ms have passed. With a delay of 1000, updates at
			// 400, 900 and 1300 ms after the start would write only at 1300.
			if (currentTime-mLastDbUpdate>Constants.WRITE_DELAY) {
				DataClient.updateQueueItem (getContentResolver (), mItem);
				mLastDbUpdate = currentTime;
			}
		}
		
		@Override
		protected void onSuccess(File downloadFilePath, long totalBytes, long averageSpeed, long timeTaken) {
			boolean prefVibrate;
			Intent activityIntent;
			Notification notification;
			PendingIntent pendingIntent;
			NotificationManager notificationManager;
			SharedPreferences sharedPreferences;
			
			LogUtils.logVerbose ("onSuccess for RowID = " + mRowId + ", Total = " + totalBytes + ", AvgSpeed = " + averageSpeed + ", Time = " + timeTaken + " ms");
			
			/* Cleanup and update the queue item */
			mItem.mStatus = ItemStatus.SUCCESS;
			// The path reported by the thread replaces the stored one; the notification title and
			// the media scan below both use it.
			mItem.mFilePath = downloadFilePath;
			mItem.mBytesTotal = totalBytes;
			mItem.mBytesDownloaded = totalBytes;
			DataClient.updateQueueItem (getContentResolver (), mItem);
			
			/* Update the Stats DB */
			mItem.mSpeed = averageSpeed;
			int networkType = SystemUtils.getConnectionType (DownloadService.this);
			if (averageSpeed>0 && timeTaken>0 && networkType>0) {
				// The size is rebuilt from speed and duration, with timeTaken in ms. For example,
				// 5000 ms at an average speed of 200000 gives 5000*200000/1000 = 1000000. A stat
				// is recorded only when speed, time and network type are all positive.
				long downloadSize = (timeTaken*averageSpeed)/1000;
				DataClient.insertStat (getContentResolver (), System.currentTimeMillis (), networkType, downloadSize, timeTaken);
			}
			
			/* Send a status update broadcast */
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
			
			/* Create the intent */
			activityIntent = new Intent (getApplicationContext (), MainActivity.class);
			activityIntent.putExtra ("DownloadCompleted", true);
			pendingIntent = PendingIntent.getActivity (DownloadService.this, (int)mRowId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/* Create the notification */
			notification = new Notification (R.drawable.ic_stat_notify_download, getResources ().getString (R.string.notification_ticker_finished), System.currentTimeMillis ());
			notification.setLatestEventInfo (getApplicationContext (), mItem.mFilePath.getName (), getResources ().getString (R.string.notification_text_finished), pendingIntent);
			// Auto-cancel removes the notification when tapped; notify with the same row id
			// replaces the progress notification from onDownloadStart.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			/* Load the preferences */
			sharedPreferences = DownloadService.this.getSharedPreferences ("settings", MODE_PRIVATE);
			// A missing Download_Notification falls back to Download_NotificationDefault, and that
			// falls back to the system default sound; an empty stored value leaves no sound set.
			String prefNotificationDefault = sharedPreferences.getString ("Download_NotificationDefault", Settings.System.DEFAULT_NOTIFICATION_URI.toString ());
			String prefNotification = sharedPreferences.getString ("Download_Notification", prefNotificationDefault);
			
			/* Set notification sound and vibration */
			if (prefNotification.length ()>0) {notification.sound = Uri.parse (prefNotification);}
			prefVibrate = sharedPreferences.getBoolean ("Download_Vibrate", true);
			if (prefVibrate) {notification.defaults |= Notification.DEFAULT_VIBRATE;} 
			
			/* Show the notification */
			notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
			// The media scan below runs only for files whose type is not
			// Constants.FILE_TYPE_DOWNLOAD.
			notificationManager.notify ((int)mRowId, notification);
			
			/* Notify the media scanner */
			if (FileUtils.getFileType (mItem.mFilePath)!=Constants.FILE_TYPE_DOWNLOAD) {SystemUtils.performMediaScan (DownloadService.this, mItem.mFilePath);}
			
			/* Clear and process the next pending request */
			mRowId = Item.INVALID_ROW_ID;
			// mRowId and the thread are cleared before chaining, so processPendingRequests can
			// start the next row and onStartCommand is no longer blocked.
			mDownloadThread = null;
			if (mSingleDownload) {mContinueDownload = false;}
			processPendingRequests ();
		}
		
		@Override
		protected void onStop(long totalBytes, long downloadedBytes, long averageSpeed, long timeTaken) {
			NotificationManager notificationManager;
			
			LogUtils.logVerbose ("onStop for RowID = " + mRowId + ", Total = " + totalBytes + ", Downloaded = " + downloadedBytes + ", AvgSpeed = " + averageSpeed + ", Time = " + timeTaken + " ms");
			
			/* Update the queue item with the status */
			mItem.mStatus = ItemStatus.PENDING;
			// A stopped download returns to PENDING with its byte counts kept. Its queue order
			// drops by 10000.0 (5.0 becomes -9995.0), which changes its place among the pending
			// rows.
			mItem.mBytesTotal = totalBytes;
			mItem.mBytesDownloaded = downloadedBytes;
			mItem.mSpeed = averageSpeed;
			mItem.mTimeLeft = -1;
			mItem.mQueueOrder -= 10000.0;
			DataClient.updateQueueItem (getContentResolver (), mItem);
			
			/* Update the Stats DB */
			int networkType = SystemUtils.getConnectionType (DownloadService.this);
			if (averageSpeed>0 && timeTaken>0 && networkType>0) {
				long downloadSize = (timeTaken*averageSpeed)/1000;
				DataClient.insertStat (getContentResolver (), System.currentTimeMillis (), networkType, downloadSize, timeTaken);
			}
			
			/* Send a status update broadcast */
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
			
			/* Clear the notifications */
			notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
			notificationManager.cancel ((int)mRowId);
			
			/* Clear and stop the service */
			mRowId = Item.INVALID_ROW_ID;
			mDownloadThread = null;
			// Unlike success and failure, a stop does not chain to the next row; the whole service
			// ends.
			DownloadService.this.stopSelf ();
		}
		
		@Override
		protected void onFailure(ItemStatus itemStatus, long totalBytes, long downloadedBytes) {
			Intent activityIntent;
			Notification notification;
			PendingIntent pendingIntent;
			NotificationManager notificationManager;
			
			LogUtils.logVerbose ("onFailed for RowID = " + mRowId + ", Total = " + totalBytes + ", Downloaded = " + downloadedBytes);
			
			/* Update the queue item with the status */
			mItem.mStatus = itemStatus;
			mItem.mBytesTotal = totalBytes;
			mItem.mBytesDownloaded = downloadedBytes;
			mItem.mSpeed = -1;
			mItem.mTimeLeft = -1;
			// Each failure counts toward Constants.MAX_RETRY_COUNT, which processPendingRequests
			// checks before it starts the row again.
			mItem.mRetryCount++;
			DataClient.updateQueueItem (getContentResolver (), mItem);
			
			/* Delete the downloaded and temp file */
			if (itemStatus!=ItemStatus.PENDING) {
				// Failures reported with status PENDING keep both files; every other failure
				// status deletes the temp file and the final file.
				FileUtils.deleteFile (mItem.mTempFilePath);
				FileUtils.deleteFile (mItem.mFilePath);
			}
			
			/* Send a status update broadcast */
			mBroadcastManager.sendBroadcast (IntentUtils.createRefreshIntent (mItem));
			
			/* Create the intent */
			activityIntent = new Intent (getApplicationContext (), MainActivity.class);
			activityIntent.putExtra ("DownloadFailed", true);
			pendingIntent = PendingIntent.getActivity (DownloadService.this, (int)mRowId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/* Create the notification */
			notification = new Notification (R.drawable.ic_stat_notify_download, getResources ().getString (R.string.notification_ticker_failed), System.currentTimeMillis ());
			notification.setLatestEventInfo (getApplicationContext (), mItem.mFilePath.getName (), mItem.mStatus.getStatusString (getResources ()), pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			/* Show the notification */
			notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
			notificationManager.notify ((int)mRowId, notification);
			
			/* Clear and process the next pending request */
			if ((itemStatus==ItemStatus.FAILURE_DISK_WRITE_ERROR) || (itemStatus==ItemStatus.FAILURE_UNKNOWN)) {mContinueDownload = false;}
			mRowId = Item.INVALID_ROW_ID;
			mDownloadThread = null;
			// Disk write and unknown failures have already cleared mContinueDownload above, and a
			// single-row run clears it here. In either case processPendingRequests stops the
			// service rather than starting another row.
			if (mSingleDownload) {mContinueDownload = false;}
			processPendingRequests ();
		}
	}
}
