/*
 * Shows the pending download queue as a reorderable list and passes resume and cancel actions to
 * the hosting activity. A CursorLoader fetches rows whose status is pending, sorted by QueueOrder.
 * onLoadFinished turns each row into a QueueItem, refills the adapter, and calls refreshControls,
 * which shows the resume bar only when the queue has items and the download service isn't running.
 * Dragging a row calls drop, which gives the item a fractional QueueOrder between its new
 * neighbours, moves it in the adapter and posts the new order to the database. bindView reads the
 * icon cache without a null check, so setIconCache must be called before rows are drawn.
 */
package org.eltenix.filebox.dloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.FileIconCache;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.HttpUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;
import org.eltenix.filebox.dloader.utils.SystemUtils;
import org.eltenix.filebox.dloader.view.DxSortableListView;

/**
 * Acts as its own loader callback, resume-button click listener and drag-drop listener for the
 * queue list.
 */
public class QueueFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DxSortableListView.DropListener {    
    
    /**
     * Callbacks the host activity must implement; onCancelDownload receives the database row id of
     * the item picked from the context menu.
     */
    public interface QueueFragmentListener {
        public void onPauseDownloads();
        public void onResumeDownloads();
        public void onCancelDownload(long rowId);
    }
    
    private DxSortableListView mQueueList;
    private View mBottomBar;
    private View mBottomBarSeparator;
    private Button mResumeButton;
    private QueueItemAdapter mQueueAdapter;
    private FileIconCache mIconCache;
    /**
     * Indexed by the connection type from SystemUtils.getConnectionType in bindView; while it is
     * null, bindView passes -1 as the speed to calculateTimeLeft.
     */
    private long[] mDownloadSpeeds;
    
    // Receives queue actions.
    private QueueFragmentListener mListener;
    
    /**
     * Row id captured when the context menu opens, because onContextItemSelected reads this field
     * rather than the menu info.
     */
    private long mContextMenuRowId;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // activity, instead of failing later at the first callback.
            mListener = (QueueFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement QueueFragmentListener");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtnView = inflater.inflate(R.layout.queue_fragment, container, false);
        
        mQueueList = (DxSortableListView) rtnView.findViewById(R.id.queueList);
        // The empty-queue text is shown in place of the list whenever the adapter has no items.
        mQueueList.setEmptyView(rtnView.findViewById(R.id.emptyQueueText));
        
        mBottomBar = rtnView.findViewById(R.id.bottomBar);
        mBottomBarSeparator = rtnView.findViewById(R.id.bottomBarSeparator);
        mResumeButton = (Button) rtnView.findViewById(R.id.resumeButton);
        
        return rtnView;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter starts empty and is only filled when the loader delivers its first cursor.
        mQueueAdapter = new QueueItemAdapter(getActivity(), new ArrayList<QueueItem>());
        mQueueList.setAdapter(mQueueAdapter);
        mQueueList.setDropListener(this);
        registerForContextMenu(mQueueList);
        
        // Loader id 0; initLoader reuses an existing loader with that id, and if it already holds
        // data, onLoadFinished is called again with it.
        getLoaderManager().initLoader(0, null, this);
        
        mResumeButton.setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resumeButton:
                mListener.onResumeDownloads();
                break;
        }
    }    
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View,
     * android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (v.getId() == R.id.queueList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row id is looked up by list position now, while the position still matches the
            // row the user long-pressed.
            mContextMenuRowId = mQueueAdapter.getItem(info.position).mRowId;
            
            getActivity().getMenuInflater().inflate(R.menu.queue_context, menu);
            menu.setHeaderTitle(R.string.text_menu_actions);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rtnVal = true;
        
        switch (item.getItemId()) {
            case R.id.cancelItem:
                mListener.onCancelDownload(mContextMenuRowId);
                break;
            default:
                // Menu ids other than cancel go to the superclass, whose return value is passed
                // through.
                rtnVal = super.onContextItemSelected(item);
                break;
        }
        
        return rtnVal;
    }

    /**
     * Refreshes controls.
     */
    public void refreshControls() {
        // Before onActivityCreated the adapter is null and the bar views may not exist, so the
        // call does nothing then.
        if (mQueueAdapter != null) {
            // For example, three pending items with the service stopped show the bar; an empty
            // queue or a running service hides it.
            boolean visible = !mQueueAdapter.isEmpty() && !DownloadService.mIsRunning;
            mBottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            mBottomBarSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see org.eltenix.filebox.dloader.view.DxSortableListView.DropListener#drop(int, int)
     */
    @Override
    public void drop(int from, int to) {
        // A drop back onto the same position changes nothing and writes nothing to the database.
        if (from != to) {
            // Update queue order in adapter.
            final QueueItem item = mQueueAdapter.getItem(from);
            // toItem is the item at the target index before the move, so it becomes a neighbour of
            // the moved item.
            final QueueItem toItem = mQueueAdapter.getItem(to);
            double priority;
            
            // Moving down: after the item is removed from above, inserting at to places it between
            // the old occupants of to and to+1.
            if (from < to) {
                // Lower priority.
                if (to < mQueueAdapter.getCount() - 1) {
                    // Average between two of lower priority items.
                    double item1Priority = toItem.mQueueOrder;
                    double item2Priority = mQueueAdapter.getItem(to+1).mQueueOrder;
                    // Midpoint of the two neighbours; with orders 1,2,3,4 and a drag from 0 to 2,
                    // priority is (3+4)/2 = 3.5, giving 2,3,3.5,4.
                    priority = (item1Priority + item2Priority) / 2.0;
                } else {
                    // To the last of this download queue.
                    priority = toItem.mQueueOrder + 1.0;
                }
                
                item.mQueueOrder = priority;
            } else {
                // Higher priority.
                if (to > 0) {
                    // Average priority between two items.
                    double item1Priority = toItem.mQueueOrder;
                    double item2Priority = mQueueAdapter.getItem(to-1).mQueueOrder;
                    // Moving up: with orders 1,2,3,4 and a drag from 3 to 1, priority is (2+1)/2 =
                    // 1.5, giving 1,1.5,2,3.
                    priority = (item1Priority + item2Priority) / 2.0;
                } else {
                    // To the first of this download queue.
                    priority = toItem.mQueueOrder - 1.0;
                }
                
                // At index 0 the item gets one less than the old first item, e.g. 1 − 1 = 0.
                item.mQueueOrder = priority;
            }
            
            // Remove then insert at to, so the adapter order matches the new QueueOrder without
            // waiting for a reload.
            mQueueAdapter.remove(item);
            mQueueAdapter.insert(item, to);
            
            // Update queue order in database.
            final long rowId = item.mRowId;
            final double queueOrder = item.mQueueOrder;
            // A Handler built here is bound to the current thread's looper, so the database write
            // runs later on that same thread, after drop returns.
            Handler dbHandler = new Handler();
            dbHandler.post(new Runnable() {
                public void run() {
                    // getActivity() is read when the runnable runs, not when it is posted.
                    DataClient.updateItemQueueOrder(getActivity().getContentResolver(), rowId, queueOrder);
                }
            });
        }
    }
    
    public void setAdView(View adView) {
        // getView() is only set after onCreateView, so this must be called once the fragment's
        // view exists; passing null just empties the container.
        ViewGroup viewGroup = (ViewGroup) getView().findViewById(R.id.adContainer);
        viewGroup.removeAllViews();

        if (adView != null) {
            viewGroup.addView(adView);
        }
    }
    
    public void setIconCache(FileIconCache iconCache) {
        mIconCache = iconCache;
    }

    public void setDownloadSpeeds(long[] downloadSpeeds) {
        mDownloadSpeeds = downloadSpeeds;
    }

    /**
     * Builds one QueueItem per cursor row, reading columns by name for each row; an empty cursor
     * gives an empty array because the loop never runs.
     */
    public QueueItem[] createQueueItems(Cursor doneCursor) {
        final int numItems = doneCursor.getCount();
        QueueItem[] files = new QueueItem[numItems];
        // Rewinds to the first row whatever position the cursor was left at.
        doneCursor.moveToFirst();
        
        for (int i = 0; i < numItems; i++) {
            files[i] = new QueueItem();
            files[i].mRowId = doneCursor.getLong(doneCursor.getColumnIndex("_id"));
            files[i].mFilePath = new File(doneCursor.getString(
                    doneCursor.getColumnIndex("FilePath")));
            // The title is the last path segment of the target file.
            files[i].mTitle = files[i].mFilePath.getName();
            // Only the host of the download URL is kept, for display under the title.
            files[i].mUrl = Uri.parse(doneCursor.getString(
                    doneCursor.getColumnIndex("DownloadUrl"))).getHost();
            files[i].mBytesTotal = doneCursor.getLong(
                    doneCursor.getColumnIndex("BytesTotal"));
            files[i].mBytesDownloaded = doneCursor.getLong(
                    doneCursor.getColumnIndex("BytesDownloaded"));
            files[i].mQueueOrder = doneCursor.getDouble(
                    doneCursor.getColumnIndex("QueueOrder"));
            doneCursor.moveToNext();
        }
        
        return files;
    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only pending items are listed, ascending by QueueOrder, which is the ordering drop
        // relies on when it reads neighbours by index.
        return new CursorLoader(getActivity(), Download.Items.CONTENT_URI_QUEUE, 
                Download.Items.PROJECTION_ALL, "Status=" + 
                ItemStatus.PENDING.mStatusCode, null, "QueueOrder");
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader,
     * java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        QueueItem[] queueItems = createQueueItems(data);
        
        // Clearing and re-adding replaces the whole list, which also discards any order drop set
        // in the adapter before the reload.
        mQueueAdapter.clear();
        for (int i = 0; i < queueItems.length; i++) {
            mQueueAdapter.add(queueItems[i]);
        }
        
        // Bar visibility depends on the new item count, so it is recomputed after every load.
        refreshControls();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private class QueueItem {
        public File mFilePath;
        public String mTitle;
        public String mUrl;
        public long mBytesTotal;
        public long mBytesDownloaded;
        public long mRowId;
        /**
         * A double so drop can always place an item between two neighbours without renumbering the
         * others.
         */
        public double mQueueOrder;
    }
    
    private class QueueItemAdapter extends ArrayAdapter<QueueItem> {
        public QueueItemAdapter(Context context, List<QueueItem> items) {
            // Resource id 0 is passed because getView inflates its own layout and never uses
            // ArrayAdapter's default view.
            super(context, 0, items);
        }
        
        public View newView(int position, ViewGroup parent) {
            Context context = getContext();
            View rtnView = LayoutInflater.from(context).inflate(R.layout.queue_item, parent, false);
            
            return rtnView;
        }
        
        public void bindView(int position, View convertView) {
            // Reads through mQueueAdapter, which is this same adapter instance.
            QueueItem item = mQueueAdapter.getItem(position);
            Resources res = getResources();
            
            // Icon.
            String extension = FileUtils.getFileExtension(item.mFilePath);
            Drawable icon = mIconCache.getIcon(extension);
            ImageView image = (ImageView) convertView.findViewById(R.id.iconImage);
            image.setImageDrawable(icon);
            
            // Title.
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            titleText.setText(item.mTitle);

            // Url.
            TextView urlText = (TextView) convertView.findViewById(R.id.urlText);
            urlText.setText(item.mUrl);
            
            // Size.
            long bytesLeft = item.mBytesTotal - item.mBytesDownloaded;
            TextView sizeText = (TextView) convertView.findViewById(R.id.sizeText);
            // Nothing downloaded yet shows the total size; otherwise the remaining bytes plus the
            // "left" label, e.g. 10 MB total with 4 MB done shows 6 MB left.
            if (item.mBytesDownloaded == 0) {
                sizeText.setText(StringUtils.formatSize(res, item.mBytesTotal));
            } else {
                sizeText.setText(StringUtils.formatSize(res, bytesLeft) + " " + res.getString(
                        R.string.text_left));
            }
            
            // Time.
            int connectionType = SystemUtils.getConnectionType(getContext());
            // Estimated remaining time from the bytes left and the measured speed for the current
            // connection type.
            long timeLeft = HttpUtils.calculateTimeLeft(bytesLeft,
                    (mDownloadSpeeds != null) ? mDownloadSpeeds[connectionType] : -1);
            TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
            timeText.setText(StringUtils.formatTimePeriod(res, timeLeft));
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in place; a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = newView(position, parent);
            }
            
            bindView(position, convertView);
            return convertView;
        }
    }
}
