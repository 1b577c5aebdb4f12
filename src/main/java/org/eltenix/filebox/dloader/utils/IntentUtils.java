/*
 * Builds and reads the Intents the app uses between its screens, its two services and outside
 * apps. A refresh Intent flattens every progress field of an Item into extras under the EXTRA_
 * keys, and unpackRefreshIntent reads the same keys back, so the two methods must change together.
 * Command Intents carry an integer command and an optional row id, either as an action-only Intent
 * or addressed to AsyncService. The remaining methods open activities, open a downloaded file in a
 * viewer chosen by MIME type, or open market search and details pages.
 */
package org.eltenix.filebox.dloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URLEncoder;

import org.eltenix.filebox.dloader.AsyncService;
import org.eltenix.filebox.dloader.DownloadService;
import org.eltenix.filebox.dloader.MainActivity;
import org.eltenix.filebox.dloader.SaveActivity;
import org.eltenix.filebox.dloader.SettingsActivity;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;

public class IntentUtils {
    public static final String EXTRA_ROW_ID = "RowId";
    public static final String EXTRA_STATUS = "Status";
    public static final String EXTRA_DOWNLOAD_URL = "DownloadUrl";
    public static final String EXTRA_FILE_PATH = "FilePath";
    public static final String EXTRA_TEMP_FILE_PATH = "TempFilePath";
    public static final String EXTRA_BYTES_TOTAL = "BytesTotal";
    public static final String EXTRA_BYTES_DOWNLOADED = "BytesDownloaded";
    public static final String EXTRA_LAST_MODIFIED = "LastModified";
    public static final String EXTRA_RETRY_COUNT = "RetryCount";
    public static final String EXTRA_HEADER_ETAG = "HeaderETag";
    public static final String EXTRA_TIME_LEFT = "TimeLeft";
    public static final String EXTRA_SPEED = "Speed";
    /**
     * The key text differs from the constant's name, but packing and unpacking both use the
     * constant, so only its value matters to receivers.
     */
    public static final String EXTRA_QUEUE_ORDER = "QueryOrder";

    public static final String ACTION_ITEM_REFRESH = "org.eltenix.filebox.dloader.ActionRefresh";

    public static final String EXTRA_COMMAND = "ServiceCommand";
    public static final String EXTRA_DOWNLOAD_STARTED = "DownloadStarted";
    public static final String EXTRA_DOWNLOAD_COMPLETED = "DownloadCompleted";
    public static final String EXTRA_DOWNLOAD_STOPPED = "DownloadStopped";
    public static final String EXTRA_DOWNLOAD_FAILED = "DownloadFailed";
    public static final String EXTRA_DOWNLOAD_PAUSED = "DownloadPaused";

    public static final String ACTION_DOWNLOAD_COMMAND = "org.eltenix.filebox.dloader.ActionDownloadCommand";
    public static final String ACITON_ASYNC_COMMAND = "org.eltenix.filebox.dloader.ActionAsyncCommand";

    public static final int REQUEST_SELECT_FOLDER = 1000;

    public static Intent createMainActivityIntent(Context ctx, boolean downloadStarted) {
        // The application context keeps the Intent from referencing the caller, and
        // FLAG_ACTIVITY_NEW_TASK lets a service or other non-activity context start the activity.
        Intent updaterIntent = new Intent(ctx.getApplicationContext(), MainActivity.class);
        updaterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updaterIntent.putExtra(EXTRA_DOWNLOAD_STARTED, downloadStarted);
        return updaterIntent;
    }

    public static Intent createSaveActivityIntent(Context context) {
        return new Intent(context, SaveActivity.class);
    }

    public static Intent createSettingsActivityIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    public static Intent createDownloadServiceIntent(Context ctx) {
        return new Intent(ctx.getApplicationContext(), DownloadService.class);
    }

    public static Intent createDownloadServiceIntent(Context ctx, long rowId) {
        Intent updaterIntent = new Intent(ctx.getApplicationContext(), DownloadService.class);
        updaterIntent.putExtra(EXTRA_ROW_ID, rowId);
        return updaterIntent;
    }

    /**
     * Every field is copied so that a receiver can rebuild the Item without a lookup; mStatus,
     * mFilePath and mTempFilePath must be non-null because they are dereferenced here.
     */
    public static Intent createRefreshIntent(Item item) {
        Intent refreshIntent = new Intent(IntentUtils.ACTION_ITEM_REFRESH);
        refreshIntent.putExtra(IntentUtils.EXTRA_ROW_ID, item.mRowId);
        refreshIntent.putExtra(IntentUtils.EXTRA_STATUS, item.mStatus.mStatusCode);
        refreshIntent.putExtra(IntentUtils.EXTRA_DOWNLOAD_URL, item.mDownloadUrl);
        refreshIntent.putExtra(IntentUtils.EXTRA_FILE_PATH, item.mFilePath.toString());
        refreshIntent.putExtra(IntentUtils.EXTRA_TEMP_FILE_PATH, item.mTempFilePath.toString());
        refreshIntent.putExtra(IntentUtils.EXTRA_BYTES_TOTAL, item.mBytesTotal);
        refreshIntent.putExtra(IntentUtils.EXTRA_BYTES_DOWNLOADED, item.mBytesDownloaded);
        refreshIntent.putExtra(IntentUtils.EXTRA_LAST_MODIFIED, item.mLastModified);
        refreshIntent.putExtra(IntentUtils.EXTRA_RETRY_COUNT, item.mRetryCount);
        refreshIntent.putExtra(IntentUtils.EXTRA_HEADER_ETAG, item.mHeaderETag);
        refreshIntent.putExtra(IntentUtils.EXTRA_TIME_LEFT, item.mTimeLeft);
        refreshIntent.putExtra(IntentUtils.EXTRA_SPEED, item.mSpeed);
        refreshIntent.putExtra(IntentUtils.EXTRA_QUEUE_ORDER, item.mQueueOrder);
        return refreshIntent;
    }

    /**
     * Reuses recycle when it is given, to avoid allocating on each refresh, and overwrites every
     * field that createRefreshIntent packs. Missing numeric extras become -1 (INVALID_VALUE), and
     * a missing path extra makes new File throw NullPointerException.
     */
    public static Item unpackRefreshIntent(Item recycle, Intent refreshIntent) {
        Item item = recycle != null ? recycle : new Item();
        item.mRowId = refreshIntent.getLongExtra(IntentUtils.EXTRA_ROW_ID, Constants.INVALID_VALUE);
        item.mStatus = ItemStatus.valueOf(refreshIntent.getIntExtra(IntentUtils.EXTRA_STATUS, -1));
        item.mDownloadUrl = refreshIntent.getStringExtra(IntentUtils.EXTRA_DOWNLOAD_URL);
        item.mFilePath = new File(refreshIntent.getStringExtra(IntentUtils.EXTRA_FILE_PATH));
        item.mTempFilePath = new File(refreshIntent.getStringExtra(IntentUtils.EXTRA_TEMP_FILE_PATH));
        item.mBytesTotal = refreshIntent.getLongExtra(IntentUtils.EXTRA_BYTES_TOTAL, Constants.INVALID_VALUE);
        item.mBytesDownloaded = refreshIntent.getLongExtra(IntentUtils.EXTRA_BYTES_DOWNLOADED, Constants.INVALID_VALUE);
        item.mLastModified = refreshIntent.getLongExtra(IntentUtils.EXTRA_LAST_MODIFIED, Constants.INVALID_VALUE);
        item.mRetryCount = refreshIntent.getIntExtra(IntentUtils.EXTRA_RETRY_COUNT, -1);
        item.mHeaderETag = refreshIntent.getStringExtra(IntentUtils.EXTRA_HEADER_ETAG);
        item.mTimeLeft = refreshIntent.getLongExtra(IntentUtils.EXTRA_TIME_LEFT, Constants.INVALID_VALUE);
        item.mSpeed = refreshIntent.getLongExtra(IntentUtils.EXTRA_SPEED, Constants.INVALID_VALUE);
        // The long INVALID_VALUE widens to -1.0 as the double default.
        item.mQueueOrder = refreshIntent.getDoubleExtra(IntentUtils.EXTRA_QUEUE_ORDER, Constants.INVALID_VALUE);
        return item;
    }

    public static Intent createServiceCommandIntent(int command) {
        // No component is set, so only the action decides which receiver gets this Intent.
        Intent updaterIntent = new Intent(ACTION_DOWNLOAD_COMMAND);
        updaterIntent.putExtra(EXTRA_COMMAND, command);
        return updaterIntent;
    }

    public static Intent createServiceCommandIntent(int command, long rowId) {
        Intent updaterIntent = new Intent(ACTION_DOWNLOAD_COMMAND);
        updaterIntent.putExtra(EXTRA_COMMAND, command);
        updaterIntent.putExtra(EXTRA_ROW_ID, rowId);
        return updaterIntent;
    }

    public static Intent createAsyncCommandIntent(Context context, int command) {
        // Unlike the action-only command Intents, these are addressed directly to AsyncService.
        Intent updaterIntent = new Intent(context, AsyncService.class);
        updaterIntent.putExtra(EXTRA_COMMAND, command);
        return updaterIntent;
    }

    public static Intent createAsyncCommandIntent(Context context, int command, long rowId) {
        Intent updaterIntent = new Intent(context, AsyncService.class);
        updaterIntent.putExtra(EXTRA_COMMAND, command);
        updaterIntent.putExtra(EXTRA_ROW_ID, rowId);
        return updaterIntent;
    }

    public static Intent createOpenFileIntent(File downloadFile) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // The viewer app is chosen from the file's MIME type, which FileUtils supplies, together
        // with a file URI, and NEW_TASK allows starting it from a non-activity context.
        String type = FileUtils.getMimeType(downloadFile);
        intent.setDataAndType(Uri.fromFile(downloadFile), type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static Intent createFindAppIntent(Context context, File downloadFile) {
        // The market search uses the extension and falls back to the whole file name when the
        // extension is empty or null, so a file named notes is searched as notes.
        String query = FileUtils.getFileExtension(downloadFile);
        if (TextUtils.isEmpty(query)) {
            query = downloadFile.getName();
        }

        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("market://search?q=" + URLEncoder.encode(query)));
    }

    public static Intent createRatingActivityIntent(Context ctx, String packageName) {
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
    }
}
