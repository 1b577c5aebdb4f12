/*
 * Runs background jobs for the downloader, one intent at a time on the IntentService worker
 * thread, choosing the job by the integer "ServiceCommand" extra. At start-up it sets up ringtones
 * and then removes files from the temp directory that no queue item still points at. It can also
 * delete the whole download history, or one history row together with that row's temp file. Any
 * failure in a job is logged and not passed on.
 */
package org.eltenix.filebox.dloader;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.LogUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;

public class AsyncService extends IntentService {

    public static final int COMMAND_BACKGROUND_INITIALIZE = 10000;
    public static final int COMMAND_CLEAR_HISTORY = 20001;
    public static final int COMMAND_CLEAR_HISTORY_ITEM = 20002;

    public AsyncService() {
        super("AsyncService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing extra yields -1, which matches no command, so the intent is ignored.
            int command = intent.getIntExtra("ServiceCommand", -1);
            if (command == COMMAND_BACKGROUND_INITIALIZE) {
                backgroundInitialize();
            } else if (command == COMMAND_CLEAR_HISTORY_ITEM) {
                // Only the row id travels in the intent; the item itself is loaded from the
                // database.
                long rowId = intent.getLongExtra("RowId", Item.INVALID_ROW_ID);
                clearHistoryItem(rowId);                
            } else if (command == COMMAND_CLEAR_HISTORY) {
                clearHistory();                
            }
        } catch (Throwable e) {
            LogUtils.logError(e, "AsyncService command failed");
        }
    }

    protected void backgroundInitialize() {
    	setupRingtones();
    	purgeTempFiles();
    }

    protected void clearHistory() {
        DataClient.deleteAllHistoryItems(getContentResolver());
    }
    
    protected void clearHistoryItem(long rowId) {
        // The item is read before its row is deleted so that its temp file path is still known. A
        // row that no longer exists gives null, and then only the delete is attempted.
        Item item = DataClient.getHistoryItem(getContentResolver(), rowId);
        DataClient.deleteHistoryItem(getContentResolver(), rowId);
        if (item != null) {
            FileUtils.deleteFile(item.mTempFilePath);
        }
    }

    protected void setupRingtones() {
        try {
            SystemUtils.setupRingtones(this);
            LogUtils.logVerbose("RequestService.backgroundInitialize ringtone ok");
        } catch (IOException e) {
            // A ringtone setup failure is logged as a warning and does not stop the temp-file
            // purge that follows.
            LogUtils.logWarning("RequestService.backgroundInitialize ringtone failure");
        }
    }
    
    protected void purgeTempFiles() {
    	// retrieve all active temporary files from database
    	Cursor cursor = DataClient.getAllQueueItems(getContentResolver());
        HashSet<String> activeTempFiles = new HashSet<String>(cursor.getCount());
    	int tempFilePathIndex = cursor.getColumnIndex("TempFilePath");
    	while (cursor.moveToNext()) {
    		// Only the bare file name is kept. For example, "/cache/tmp/abc.part" keeps
    		// "abc.part", which is then matched against entries in the temp directory.
    		File tempFilePath = new File(cursor.getString(tempFilePathIndex));
            activeTempFiles.add(tempFilePath.getName());
    	}
    	cursor.close();

    	// delete all files in temp cache that no queue item refers to
    	File[] files = FileUtils.getTempDirectory().listFiles();
    	for (File file : files) {
            String name = file.getName();
            if (!activeTempFiles.contains(name)) {
                file.delete();
                LogUtils.logVeryVerbose("Deleted stale temp file: " + name);
            }
    	}
    }
}
