/*
 * Plain mutable holder for one download: fields mirror the Item table's columns, while mSpeed and
 * mTimeLeft have no column and start at -1.
 */
package org.eltenix.filebox.dloader.data;

import java.io.File;

public class Item {

	public static final long INVALID_ROW_ID = -1;

	public ItemStatus mStatus = ItemStatus.PENDING;
	public String mDownloadUrl;
	public File mFilePath;
	public File mTempFilePath;
	
	public long mBytesTotal = -1;
	public long mBytesDownloaded;

	public long mLastModified = -1;
	
	public double mQueueOrder;
	
	public String mHeaderETag;
	
	public int mRetryCount;

	public long mRowId;
	
	public long mSpeed = -1;
	public long mTimeLeft = -1;
}
