/*
 * Lists download history rows newest first, grouped under date headers. A CursorLoader queries
 * Download.Items.CONTENT_URI_HISTORY, and onLoadFinished builds one flag per row marking where the
 * date changes before it hands the cursor to HistoryItemAdapter. bindView turns each row into an
 * Item, stores it as the view's tag and fills in the icon, name, host, status and time. Clicks and
 * context-menu choices read that tag or the row id and pass them to the host activity through
 * HistoryFragmentListener. setIconCache must be called before rows bind, because bindView reads
 * mIconCache.
 */
package org.eltenix.filebox.dloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.eltenix.filebox.dloader.data.DataClient;
import org.eltenix.filebox.dloader.data.Download;
import org.eltenix.filebox.dloader.data.Item;
import org.eltenix.filebox.dloader.data.ItemStatus;
import org.eltenix.filebox.dloader.utils.DateUtils;
import org.eltenix.filebox.dloader.utils.FileIconCache;
import org.eltenix.filebox.dloader.utils.FileUtils;
import org.eltenix.filebox.dloader.utils.StringUtils;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener  {
	/**
	 * Holds one flag per row of the current cursor, true where the row starts a new date section;
	 * onLoadFinished rebuilds it before the cursor is swapped in.
	 */
	private boolean[]		mHistoryAdapterSeparator;
	private ListView		mHistoryList;
	private HistoryItemAdapter	mHistoryAdapter;
	private FileIconCache		mIconCache;
	/**
	 * Points to the host activity, set in onAttach; the open, retry and clear actions all go
	 * through it.
	 */
	private HistoryFragmentListener mListener;
	
	/* Host activity interface. */
 	public interface HistoryFragmentListener {
		void onRetryDownload(long rowId);
		void onClearHistoryItem(long rowId);
		void onFileOpen(File filePath);
	}
 	
 	
 	/********** Fragment Methods **********/
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that does not implement the listener fails here, with a message naming it, rather
		// than on the first click.
		try {
			mListener = (HistoryFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException (activity.toString () + " must implement HistoryFragmentListener");
		}
	}
 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.history_fragment, container, false);

		/* The List View */
		mHistoryList = (ListView)view.findViewById (R.id.historyList);
		// The ListView shows this empty view while the adapter has no rows, including before the
		// first load.
		mHistoryList.setEmptyView (view.findViewById (R.id.emptyHistoryText));

		return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		
		/* The List Adapter */
		mHistoryAdapter = new HistoryItemAdapter (getActivity(), null);
		// The adapter starts without a cursor; the loader supplies one in onLoadFinished.
		mHistoryList.setAdapter (mHistoryAdapter);
		mHistoryList.setOnItemClickListener (this);
		
		/* The context menu */
		registerForContextMenu (mHistoryList);
		
		/* Start loading the history */
		getLoaderManager ().initLoader (0, null, this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the Item that bindView built; only SUCCESS rows open their file, and clicks
		// on other rows do nothing.
		Item downloadItem = (Item)view.getTag ();
		if ((downloadItem!=null) && (downloadItem.mStatus==ItemStatus.SUCCESS)) {mListener.onFileOpen (downloadItem.mFilePath);}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu (menu, v, menuInfo);
		int menuId;
		
		if (v.getId ()==R.id.historyList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			Item downloadItem = (Item)info.targetView.getTag ();
			if (downloadItem!=null) {
				// Successful rows get the history menu and all others get the failed-download
				// menu; a row view with no tag shows no menu.
				menuId = (downloadItem.mStatus==ItemStatus.SUCCESS)?R.menu.history_context:R.menu.history_failed_context;
				MenuInflater inflater = getActivity ().getMenuInflater ();
				inflater.inflate (menuId, menu);
				menu.setHeaderTitle (R.string.text_menu_actions);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo ();

		if (item.getItemId ()==R.id.openItem) {
			onItemClick (mHistoryList, info.targetView, info.position, info.id);
			handled = true;
		} else if (item.getItemId ()==R.id.retryItem) {
			// info.id is the adapter's row id, which CursorAdapter reads from the cursor's _id
			// column, so the host receives the queue row id.
			mListener.onRetryDownload (info.id);
			handled = true;
		} else if (item.getItemId ()==R.id.clearItem) {
			mListener.onClearHistoryItem (info.id);
			handled = true;
		} else {
			handled = super.onContextItemSelected (item);
		}
		
		return handled;
	}
	
	
	/********** Public Methods **********/
	
	public void refreshControls() {
	}
	
	/**
	 * This must be called after onCreateView, since it goes through getView (); passing null just
	 * empties the container.
	 */
	public void setAdView(View adView) {
		final ViewGroup adContainer;

		/* Remove all views and add the specified view */
		adContainer = (ViewGroup)getView ().findViewById (R.id.adContainer);
		adContainer.removeAllViews ();
		if (adView!=null) {adContainer.addView (adView);}
	}
	
	public void setIconCache(FileIconCache iconCache) {mIconCache = iconCache;}
	
	
	/********** Loader Methods **********/
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		final CursorLoader cursorLoader;
		// Sorting by LastModified descending keeps rows of the same day adjacent, which the
		// grouping in onLoadFinished depends on.
		cursorLoader = new CursorLoader (getActivity (), Download.Items.CONTENT_URI_HISTORY, Download.Items.PROJECTION_ALL, null, null, "LastModified DESC");
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int count;
		long prevDate;
		long currentDate;
		
		count = cursor.getCount ();
		mHistoryAdapterSeparator = new boolean[count];
		prevDate = -1;
		count = 0;
		// A cursor handed back again (e.g. after a configuration change) sits past its last row.
		cursor.moveToPosition (-1);
		while (cursor.moveToNext ()) {
			currentDate = cursor.getLong (cursor.getColumnIndex ("LastModified"));
			currentDate = DateUtils.getDateMillis (currentDate);
			// A row starts a section when its getDateMillis value differs from the previous row's;
			// for example, values D1, D1, D2 give true, false, true. prevDate starts at -1, so the
			// first row starts a section.
			mHistoryAdapterSeparator[count] = (prevDate!=currentDate);
			prevDate = currentDate;
			count++;
		}
		
		// The cursor is swapped in only after the flags are built, so bindView reads flags that
		// match it; swapCursor does not close the old cursor.
		mHistoryAdapter.swapCursor (cursor);
	}
	
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		// This drops the adapter's reference to the cursor that the loader is releasing.
		mHistoryAdapter.swapCursor (null);
    }
 	
 	
 	/********** Private Classes **********/
 	
 	private class HistoryItemAdapter extends CursorAdapter {
		/**
		 * Flags of 0 turn off auto-requery and content observation; fresh data arrives through the
		 * loader instead.
		 */
		public HistoryItemAdapter(Context context, Cursor c) {super (context, c, 0);}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater;
			View newView;

			inflater = LayoutInflater.from (context);
			newView = inflater.inflate (R.layout.history_item, parent, false);
			return newView;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String fileExtension;
			Drawable fileIcon;
			ImageView iconImage;
			TextView titleText;
			TextView urlText;
			TextView statusText;
			TextView timeText;
			TextView sectionText;
			TextView sectionSeparator;
			Item downloadItem;
			Resources resources;
		    
			// The parsed Item becomes the view tag that onItemClick and the context menu read.
			downloadItem = DataClient.fromCursor (cursor);
			view.setTag (downloadItem);
			resources = getResources ();
			
			/* The date section */
			sectionText = (TextView)view.findViewById (R.id.sectionText);
			sectionSeparator = (TextView)view.findViewById (R.id.sectionSeparator);
			sectionText.setText (StringUtils.formatDate (resources, downloadItem.mLastModified));
			// The flags are rebuilt for each cursor the loader delivers. A row without one keeps
			// the header visibility of the recycled view.
			if (cursor.getPosition ()<mHistoryAdapterSeparator.length) {
				sectionText.setVisibility (mHistoryAdapterSeparator[cursor.getPosition ()]?View.VISIBLE:View.GONE);
				sectionSeparator.setVisibility (mHistoryAdapterSeparator[cursor.getPosition ()]?View.VISIBLE:View.GONE);
			}
			
			/* The icon */
			fileExtension = FileUtils.getFileExtension (downloadItem.mFilePath);
			// Icons are looked up by file extension in the cache passed to setIconCache.
			fileIcon = mIconCache.getIcon (fileExtension);
			iconImage = (ImageView)view.findViewById (R.id.iconImage);
			iconImage.setImageDrawable (fileIcon);
			
		    /* The item title */
			titleText = (TextView)view.findViewById (R.id.titleText);
			titleText.setText (downloadItem.mFilePath.getName ());
			
			/* The URL */
			urlText = (TextView)view.findViewById (R.id.urlText);
			// Only the host part of the download URL is shown.
			urlText.setText (Uri.parse (downloadItem.mDownloadUrl).getHost ());
			
			/* The status */
			statusText = (TextView)view.findViewById (R.id.statusText);
			// Successful rows show the primary status with the total size appended; all other rows
			// show the full status string.
			if (downloadItem.mStatus==ItemStatus.SUCCESS) {
				statusText.setText (downloadItem.mStatus.getPrimaryStatusString (resources) + " (" + StringUtils.formatSize (resources, downloadItem.mBytesTotal) + ")");
			} else {statusText.setText (downloadItem.mStatus.getStatusString (resources));}
			
			/* The time */
			timeText = (TextView)view.findViewById (R.id.timeText);
			timeText.setText (StringUtils.formatTime (resources, downloadItem.mLastModified));
		}
	}
}
