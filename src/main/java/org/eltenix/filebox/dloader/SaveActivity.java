/*
 * Lets the user enter or receive a link, queries it over HTTP, and saves it as a pending download.
 * It is saved either at the front of the queue with the download service started, or at the back
 * for later. The activity has two states: ADD_LINK shows URL entry, and SAVE_LINK shows the
 * directory, file name, size and enqueue controls, with updateUi switching containers and title
 * from mActivityState. A view or send intent starts in SAVE_LINK and queries at once; otherwise
 * the user types a URL, prefilled from the clipboard, and onAddLinkButtonClick starts the query.
 * QueryTask.onPostExecute enables the save controls on success, or shows an error dialog that
 * either finishes the activity or returns to ADD_LINK, depending on the initial state.
 */
package org.eltenix.filebox.dloader;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvelia.ads.wrapper.PloomWrapperActivity1439384186913;

import java.io.File;
import java.io.IOException;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.data.UrlStatus;
import org.eltenix.filebox.dloader.engine.HttpQueryTask;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.IntentUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;
import org.eltenix.filebox.dloader.utils.UIUtils;
import org.eltenix.filebox.dloader.view.BannerView;
import org.eltenix.filebox.dloader.view.DxTabHost;

/*
 * A link was entered or this activity was invoked from an external intent. Queries the file and
 * offers to download it now, or to enqueue it for later download.
 */
public class SaveActivity extends PloomWrapperActivity1439384186913 {

    /**
     * ADD_LINK is the URL entry screen; SAVE_LINK is the confirmation screen filled in by the
     * query.
     */
    private enum ActivityState {
        ADD_LINK, SAVE_LINK
    };

    private String mDownloadUrl;
    /**
     * File size reported by the query; stored as the new item's total bytes.
     */
    private long mDownloadSize;
    private Spinner mDirectorySpinner;
    private EditText mOutputFileText;
    private TextView mFileSizeText;
    private CheckBox mEnqueueCheckBox;
    private Button mSaveButton;
    // Initial state of this activity.
    private ActivityState mInitialState;
    // Current state of this activity.
    private ActivityState mActivityState;
    // Advertisement view.
    private BannerView mAdView;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) throws IllegalArgumentException {
        super.onCreate(savedInstanceState);
        
        Intent intent = this.getIntent();
        String action = intent.getAction();
        
        // A view intent carries the URL as its data URI.
        if (Intent.ACTION_VIEW.equals(action)) {
            // From view intent.
            mActivityState = mInitialState = ActivityState.SAVE_LINK;
            mDownloadUrl = intent.getData().toString();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // From send intent.
            mActivityState = mInitialState = ActivityState.SAVE_LINK;
            // A send intent carries free text; parseUrl pulls a URL out of it, and the result is
            // checked by verifyDownloadUrl below.
            mDownloadUrl = StringUtils.parseUrl(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else {
            // From internal view.
            mActivityState = mInitialState = ActivityState.ADD_LINK;
        }
        
        // Set up view.
        setContentView(R.layout.save);
        // The user agent is set up before any query is started.
        HttpUtils.setupUserAgent(this);
        
        if (mActivityState == ActivityState.ADD_LINK) {
            // Query if clipboard text is URL.
            EditText urlEditText = (EditText) findViewById(R.id.urlEditText);
            // Clipboard text is used only when parseUrl finds a URL in it.
            String clipboardText = StringUtils.parseUrl(SystemUtils.getClipboardText(this));
            if (clipboardText != null) {
                urlEditText.setText(clipboardText);
                urlEditText.setSelection(clipboardText.length());
            } else {
                // Initial text.
                urlEditText.setText("http://");
                urlEditText.setSelection(7);
            }
        }
        else {
            // An invalid URL from an intent shows an alert that finishes the activity; the early
            // return skips the remaining view setup.
            if (!HttpUtils.verifyDownloadUrl(mDownloadUrl)) {
                SystemUtils.showAlertDialogWithFinish(this, R.string.title_query_file,
                        R.string.msg_url_invalid);
                return;
            }
            
            // Execute query on URL.
            QueryTask task = new QueryTask(mDownloadUrl);
            // The query runs asynchronously; the save controls stay disabled until onPostExecute
            // reports success.
            task.execute();
            
            // The ad view is only created on this path; the lifecycle methods check it for null.
            mAdView = new BannerView(this);
            mAdView.requestAd();
            setAdView(mAdView);
        }
       
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.directories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDirectorySpinner = (Spinner) findViewById(R.id.folderNameSpinner);
        mDirectorySpinner.setAdapter(adapter);
        // The spinner, file name and save button stay disabled until a query succeeds.
        mDirectorySpinner.setEnabled(false);
        
        mOutputFileText = (EditText) findViewById(R.id.fileNameEditText);
        mOutputFileText.setEnabled(false);
        
        mFileSizeText = (TextView) findViewById(R.id.fileSizeTextView);
        
        mEnqueueCheckBox = (CheckBox) findViewById(R.id.queueCheckBox);
        
        mSaveButton = (Button) findViewById(R.id.buttonSaveLink);
        mSaveButton.setEnabled(false);
        
        // Shows the container for the starting state once all views are found.
        updateUi();
        
        // With an action bar the tab strip is hidden and the title goes on the bar instead.
        if (UIUtils.hasActionBar()) {
            DxTabHost tabHost = (DxTabHost) findViewById(R.id.tabs);
            tabHost.setShowTabs(false);
            
            ActionBar bar = getActionBar();
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }
     
    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destory();
        }
        
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void setAdView(View adView) {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.adContainer);
        viewGroup.removeAllViews();

        if (adView != null) {
            viewGroup.addView(adView);
        }
    }
    
    public void onAddLinkButtonClick(View v) {
        EditText urlText = (EditText) this.findViewById(R.id.urlEditText);
        // The typed URL replaces any earlier one and is what the item will download.
        mDownloadUrl = urlText.getText().toString();
        
        if (!HttpUtils.verifyDownloadUrl(mDownloadUrl)) {
            SystemUtils.showAlertDialog(this, R.string.title_query_file, R.string.msg_url_invalid);
        } else {
            QueryTask task = new QueryTask(mDownloadUrl);
            task.execute();
            
            // Switches to SAVE_LINK while the query is still running; on failure the dialog's
            // runnable switches back, because the initial state is ADD_LINK.
            mActivityState = ActivityState.SAVE_LINK;
            updateUi();
        }
    }
    
    public void onSaveLinkButtonClick(View v) {
        // Set output directory and file.
        String outputFile = mOutputFileText.getText().toString();
        // A blank name saves nothing; focus returns to the name field with the keyboard open.
        if (StringUtils.isNullOrWhitespace(outputFile)) {
            // Output file name empty, ask.
            mOutputFileText.requestFocus();
            SystemUtils.showKeyboard(this, mOutputFileText);
        } else {
            // The output directory is chosen by the spinner's position.
            String directory = FileUtils.getOutputDirectory(mDirectorySpinner.getSelectedItemPosition())
                    .toString();
            
            File filePath = new File(directory, outputFile);
            // A name such as "../x" canonicalises to a path outside the chosen directory and is
            // rejected the same way as a blank name.
            if (!isInsideDirectory(new File(directory), filePath)) {
                // Output file name points outside the output directory, ask.
                mOutputFileText.requestFocus();
                SystemUtils.showKeyboard(this, mOutputFileText);
                return;
            }
            
            Item item = new Item();
            item.mDownloadUrl = mDownloadUrl;
            item.mFilePath = filePath;
            // A fresh temp file holds the partial data while downloading.
            item.mTempFilePath = FileUtils.generateTempFile();
            item.mStatus = ItemStatus.PENDING;
            item.mBytesTotal = mDownloadSize;
            
            // An unchecked box means start now; QueryTask forces it checked while the service is
            // running.
            boolean startDownloadNow = !mEnqueueCheckBox.isChecked();
            
            if (startDownloadNow) {
                // Start download now.
                long rowId = DataClient.insertDownloadItemToFront(getContentResolver(), item);
                startService(IntentUtils.createDownloadServiceIntent(this, rowId));
                finish();
            } else {
                // Enqueue in database for later download.
                DataClient.insertDownloadItemToBack(getContentResolver(), item);
                
                // Launch main activity.
                startActivity(IntentUtils.createMainActivityIntent(this, false));
                finish();
            }
        }
    }
    
    public void onCancelButtonClick(View v) {
        finish();
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so a directory "a/b" does not match "a/bc/file". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Picks the title and visible container and bar from mActivityState; it must run after
     * setContentView since it looks the views up each time.
     */
    protected void updateUi() {
        DxTabHost tabHost = (DxTabHost) findViewById(R.id.tabs);
        View addContainer = findViewById(R.id.addLinkContainer);
        View saveContainer = findViewById(R.id.saveLinkContainer);
        View addBar = findViewById(R.id.addLinkBar);
        View saveBar = findViewById(R.id.saveLinkBar);
        
        if (mActivityState == ActivityState.ADD_LINK) {
            if (UIUtils.hasActionBar()) {
                ActionBar bar = getActionBar();
                bar.setTitle(R.string.title_add_link);
            } else {
                // Without an action bar, the title is shown as the only tab label.
                String[] labels = new String[] {getResources().getString(R.string.title_add_link)};
                tabHost.setLabels(labels);                
            }
            
            addContainer.setVisibility(View.VISIBLE);
            addBar.setVisibility(View.VISIBLE);
            saveContainer.setVisibility(View.GONE);
            saveBar.setVisibility(View.GONE);
        } else {
            if (UIUtils.hasActionBar()) {
                ActionBar bar = getActionBar();
                bar.setTitle(R.string.title_save_link);
            } else {    
                String[] labels = new String[] {getResources().getString(R.string.title_save_link)};
                tabHost.setLabels(labels);
            }
            
            saveContainer.setVisibility(View.VISIBLE);
            saveBar.setVisibility(View.VISIBLE);
            addContainer.setVisibility(View.GONE);
            addBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Query for the chosen URL whose result fills the save screen or routes to an error dialog.
     */
    private class QueryTask extends HttpQueryTask {
        public QueryTask(String url) {
            super(url);
        }
        
        @Override
        protected void onPostExecute(UrlStatus status) {
            if (status == UrlStatus.OK) {
                String fileName = getFileName();
                String fileExt = FileUtils.getFileExtension(fileName);
                // The file-type index is used directly as the spinner position, so the directories
                // array must list directories in file-type order.
                int fileType = FileUtils.getFileType(fileExt);
                mDirectorySpinner.setSelection(fileType, true);
                mDirectorySpinner.setEnabled(true);
                
                mOutputFileText.setText(fileName);
                mOutputFileText.setEnabled(true);
                
                mDownloadSize = getFileSize();
                mFileSizeText.setText(StringUtils.formatSize(getResources(), mDownloadSize));
                mSaveButton.setEnabled(true);
                
                // While the download service runs, the item can only be enqueued, so the box is
                // forced on and locked.
                if (DownloadService.mIsRunning) {
                    // Download service already running, only allow enqueueing.
                    mEnqueueCheckBox.setChecked(true);
                    mEnqueueCheckBox.setEnabled(false);
                } else {
                    // Download service not running, let the user choose.
                    mEnqueueCheckBox.setChecked(false);
                    mEnqueueCheckBox.setEnabled(true);
                }
            } else {
                Runnable runnable;
                // After the error dialog, an activity started from an intent finishes, while one
                // started internally returns to URL entry.
                if (mInitialState == ActivityState.SAVE_LINK) {
                    runnable = new Runnable() {
                        public void run() {
                            finish();
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        public void run() {
                            mActivityState = ActivityState.ADD_LINK;
                            updateUi();
                        }
                    };
                }
                
                // NOT_FOUND and NO_LONGER_AVAILABLE get their own messages; every other non-OK
                // status is reported as an invalid URL.
                if (status == UrlStatus.NOT_FOUND) {
                    SystemUtils.showAlertDialogWtihRunnable(SaveActivity.this, R.string.title_query_file,
                            R.string.msg_url_not_found, runnable);
                } else if (status == UrlStatus.NO_LONGER_AVAILABLE) {
                    SystemUtils.showAlertDialogWtihRunnable(SaveActivity.this, R.string.title_query_file,
                            R.string.msg_url_no_longer_available, runnable);
                } else {
                    // Invalid URL.
                    SystemUtils.showAlertDialogWtihRunnable(SaveActivity.this, R.string.title_query_file,
                            R.string.msg_url_invalid, runnable);
                }
            }
        }
    }
}
