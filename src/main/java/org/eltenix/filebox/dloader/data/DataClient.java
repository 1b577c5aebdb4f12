/*
 * Static helpers that move Item objects between the download content provider's queue, history and
 * stats tables through a ContentResolver. Reads go through fromCursor, which copies the current
 * cursor row into a new Item, and single lookups return null instead of throwing when nothing
 * matches. Queue position is the QueueOrder column: front and back inserts place a new row one
 * below the current minimum or one above the maximum, and fixItemsQueueOrder renumbers the queue
 * 0, 1, 2 in its current order. Status and full updates refresh LastModified, and fixRunningItems
 * puts WAITING or RUNNING queue rows back to PENDING. Stats rows are appended by insertStat and
 * pruned to the last day by clearOldStats.
 */
package org.eltenix.filebox.dloader.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.File;

public class DataClient {

  /**
   * The cursor must be positioned on a row and contain every column read here, as the
   * PROJECTION_ALL queries do.
   */
  public static Item fromCursor(Cursor cur) {
    Item item = new Item();
    item.mRowId = cur.getLong(cur.getColumnIndex("_id"));
    item.mStatus = ItemStatus.valueOf(cur.getInt(cur.getColumnIndex("Status")));
    item.mDownloadUrl = cur.getString(cur.getColumnIndex("DownloadUrl"));
    // Paths are stored as strings and rebuilt as File objects; the insert methods write them back
    // with getAbsolutePath.
    item.mFilePath = new File(cur.getString(cur.getColumnIndex("FilePath")));
    item.mTempFilePath = new File(cur.getString(cur.getColumnIndex("TempFilePath")));
    item.mLastModified = cur.getLong(cur.getColumnIndex("LastModified"));
    item.mBytesTotal = cur.getLong(cur.getColumnIndex("BytesTotal"));
    item.mBytesDownloaded = cur.getLong(cur.getColumnIndex("BytesDownloaded"));
    item.mHeaderETag = cur.getString(cur.getColumnIndex("HeaderETag"));
    item.mQueueOrder = cur.getDouble(cur.getColumnIndex("QueueOrder"));
    item.mRetryCount = cur.getInt(cur.getColumnIndex("RetryCount"));
    return item;
  }

  public static Item getQueueItem(ContentResolver contentResolver, long itemId) {
    Item item = null;
    // An INVALID_ROW_ID skips the query entirely and yields null.
    if (itemId != Item.INVALID_ROW_ID) {
      Cursor cur = contentResolver.query(
          ContentUris.withAppendedId(Download.Items.CONTENT_URI_QUEUE, itemId),
          Download.Items.PROJECTION_ALL, null, null, null);
      // An id with no matching row also yields null; only the first row is used.
      if (cur.moveToFirst()) {
        item = DataClient.fromCursor(cur);
      }
      cur.close();
    }
    return item;
  }

  public static Item getHistoryItem(ContentResolver contentResolver, long itemId) {
    Item item = null;
    if (itemId != Item.INVALID_ROW_ID) {
      Cursor cur = contentResolver.query(
          ContentUris.withAppendedId(Download.Items.CONTENT_URI_HISTORY, itemId),
          Download.Items.PROJECTION_ALL, null, null, null);
      if (cur.moveToFirst()) {
        item = DataClient.fromCursor(cur);
      }
      cur.close();
    }
    return item;
  }

  public static Item getFirstRunningItem(ContentResolver contentResolver) {
    Item item = null;
    // String concatenation calls each ItemStatus's toString to build the IN list.
    String where =
        "Status IN (" + ItemStatus.WAITING + ", " + ItemStatus.RUNNING + ")";
    Cursor cur =
        contentResolver
            .query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL, where, null, null);
    if (cur.moveToFirst()) {
      item = DataClient.fromCursor(cur);
    }
    cur.close();
    return item;
  }

  public static long getFirstRunningItemRowId(ContentResolver contentResolver) {
    long itemId = Item.INVALID_ROW_ID;
    String where =
        "Status IN (" + ItemStatus.WAITING + ", " + ItemStatus.RUNNING + ")";
    Cursor cur =
        contentResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ID, where, null,
            "QueueOrder");
    if (cur.moveToFirst()) {
      itemId = cur.getLong(cur.getColumnIndex("_id"));
    }
    cur.close();
    return itemId;
  }

  public static Item getFirstPendingItem(ContentResolver contentResolver) {
    Item item = null;
    Cursor cur = contentResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL,
        "Status=" + ItemStatus.PENDING, null, "QueueOrder");
    if (cur.moveToFirst()) {
      item = DataClient.fromCursor(cur);
    }
    cur.close();
    return item;
  }

  public static long getFirstPendingItemRowId(ContentResolver contentResolver) {
    long itemId = Item.INVALID_ROW_ID;
    Cursor cur = contentResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ID,
        "Status=" + ItemStatus.PENDING, null, "QueueOrder");
    if (cur.moveToFirst()) {
      itemId = cur.getLong(cur.getColumnIndex("_id"));
    }
    cur.close();
    return itemId;
  }

  public static Item getFirstHistoryItem(ContentResolver contentResolver) {
    Item item = null;
    Cursor cur =
        contentResolver.query(Download.Items.CONTENT_URI_HISTORY, Download.Items.PROJECTION_ALL, null, null,
            "LastModified DESC");
    if (cur.moveToFirst()) {
      item = DataClient.fromCursor(cur);
    }
    cur.close();
    return item;
  }

  /**
   * The caller owns the returned cursor and must close it.
   */
  public static Cursor getAllQueueItems(ContentResolver contentResolver) {
    return contentResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL, null, null,
        null);
  }

  /**
   * Returns how many rows were changed; zero when nothing was waiting or running.
   */
  public static int fixRunningItems(ContentResolver contentResolver) {
    String where =
        "Status IN (" + ItemStatus.WAITING + ", " + ItemStatus.RUNNING + ")";
    ContentValues v = new ContentValues();
    v.put("Status", ItemStatus.PENDING.mStatusCode);
    return contentResolver.update(Download.Items.CONTENT_URI_QUEUE, v, where, null);
  }

  public static void updateItemQueueOrder(ContentResolver contentResolver, long itemId,
      double queueOrder) {
    ContentValues v = new ContentValues();
    v.put("QueueOrder", queueOrder);
    v.put("LastModified", System.currentTimeMillis());
    // Targets the row with a where clause on the collection URI instead of an id URI.
    contentResolver.update(Download.Items.CONTENT_URI_QUEUE, v, "_id=" + itemId, null);
  }

  /**
   * Renumbers rows in their current order, one update per row; for example orders -1, 0.5 and 3
   * become 0, 1 and 2.
   */
  public static void fixItemsQueueOrder(ContentResolver contentResolver) {
    ContentValues v = new ContentValues();
    Cursor cur = contentResolver.query(Download.Items.CONTENT_URI_QUEUE, Download.Items.PROJECTION_ALL, null,
        null, "QueueOrder");
    int queueOrder = 0;
    while (cur.moveToNext()) {
      // The ContentValues object is reused, so it is cleared before each row.
      v.clear();
      v.put("QueueOrder", queueOrder);
      contentResolver
          .update(
              ContentUris.withAppendedId(Download.Items.CONTENT_URI_QUEUE,
                  cur.getLong(cur.getColumnIndex("_id"))), v, null, null);
      queueOrder++;
    }
    cur.close();
  }

  public static double getItemsMinQueueOrder(ContentResolver contentResolver) {
    Cursor cur = contentResolver.query(Download.Items.CONTENT_URI_QUEUE,
        Download.Items.PROJECTION_QUEUE_ORDER, null, null, "QueueOrder");
    // The value is read with getInt into an int, so the result is always a whole number; an empty
    // queue returns 0.
    int queueOrder = 0;
    if (cur.moveToFirst()) {
      queueOrder = cur.getInt(0);
    }
    cur.close();
    return queueOrder;
  }

  public static double getItemsMaxQueueOrder(ContentResolver contentResolver) {
    Cursor cur = contentResolver.query(Download.Items.CONTENT_URI_QUEUE,
        Download.Items.PROJECTION_QUEUE_ORDER, null, null, "QueueOrder DESC");
    // Same as the minimum lookup but sorted descending; an empty queue returns 0, so a back insert
    // then gets order 1.
    int queueOrder = 0;
    if (cur.moveToFirst()) {
      queueOrder = cur.getInt(0);
    }
    cur.close();
    return queueOrder;
  }

  public static long insertDownloadItemToFront(ContentResolver contentResolver, Item item) {
    // The timestamp is written back into the caller's item as a side effect.
    item.mLastModified = System.currentTimeMillis();
    // One below the current front; with an empty queue this is -1.
    double queueOrder = DataClient.getItemsMinQueueOrder(contentResolver) - 1;

    ContentValues v = new ContentValues();
    v.put("Status", item.mStatus.mStatusCode);
    v.put("DownloadUrl", item.mDownloadUrl);
    v.put("FilePath", item.mFilePath.getAbsolutePath());
    v.put("TempFilePath", item.mTempFilePath.getAbsolutePath());
    v.put("BytesTotal", item.mBytesTotal);
    v.put("BytesDownloaded", item.mBytesDownloaded);
    v.put("LastModified", item.mLastModified);
    v.put("HeaderETag", item.mHeaderETag);
    v.put("QueueOrder", queueOrder);
    v.put("RetryCount", item.mRetryCount);
    // The new row id is parsed from the last path segment of the returned URI; item.mRowId itself
    // is not set here.
    return Long.parseLong(
        contentResolver.insert(Download.Items.CONTENT_URI_QUEUE, v).getLastPathSegment());
  }

  public static long insertDownloadItemToBack(ContentResolver contentResolver,
      Item item) {
    item.mLastModified = System.currentTimeMillis();
    // One above the current back of the queue.
    double queueOrder = DataClient.getItemsMaxQueueOrder(contentResolver) + 1;

    ContentValues v = new ContentValues();
    v.put("Status", item.mStatus.mStatusCode);
    v.put("DownloadUrl", item.mDownloadUrl);
    v.put("FilePath", item.mFilePath.getAbsolutePath());
    v.put("TempFilePath", item.mTempFilePath.getAbsolutePath());
    v.put("BytesTotal", item.mBytesTotal);
    v.put("BytesDownloaded", item.mBytesDownloaded);
    v.put("LastModified", item.mLastModified);
    v.put("HeaderETag", item.mHeaderETag);
    v.put("QueueOrder", queueOrder);
    v.put("RetryCount", item.mRetryCount);
    return Long.parseLong(
        contentResolver.insert(Download.Items.CONTENT_URI_QUEUE, v).getLastPathSegment());
  }

  public static void updateQueueItemStatus(ContentResolver contentResolver, long itemId,
      ItemStatus status) {
    ContentValues v = new ContentValues();
    v.put("Status", status.mStatusCode);
    v.put("LastModified", System.currentTimeMillis());
    // Also refreshes LastModified so the change is visible in time-ordered lists.
    contentResolver.update(ContentUris.withAppendedId(Download.Items.CONTENT_URI_QUEUE, itemId), v,
        null, null);
  }

  public static void updateQueueItem(ContentResolver contentResolver, Item item) {
    DataClient.updateItem(contentResolver, Download.Items.CONTENT_URI_QUEUE, item);
  }

  public static void updateHistoryItem(ContentResolver contentResolver, Item item) {
    DataClient.updateItem(contentResolver, Download.Items.CONTENT_URI_HISTORY, item);
  }

  /**
   * DownloadUrl and TempFilePath are not written, so they keep their stored values; everything
   * else, including QueueOrder, is overwritten from the item.
   */
  private static void updateItem(ContentResolver contentResolver, Uri uri, Item item) {
    item.mLastModified = System.currentTimeMillis();
    ContentValues v = new ContentValues();
    v.put("Status", item.mStatus.mStatusCode);
    v.put("FilePath", item.mFilePath.getAbsolutePath());
    v.put("BytesTotal", item.mBytesTotal);
    v.put("BytesDownloaded", item.mBytesDownloaded);
    v.put("LastModified", item.mLastModified);
    v.put("HeaderETag", item.mHeaderETag);
    v.put("QueueOrder", item.mQueueOrder);
    v.put("RetryCount", item.mRetryCount);
    contentResolver.update(ContentUris.withAppendedId(uri, item.mRowId), v, null, null);
  }

  public static void deleteQueueItem(ContentResolver contentResolver, long itemId) {
    contentResolver.delete(ContentUris.withAppendedId(Download.Items.CONTENT_URI_QUEUE, itemId), null,
        null);
  }

  public static void deleteAllHistoryItems(ContentResolver contentResolver) {
    contentResolver.delete(Download.Items.CONTENT_URI_HISTORY, null, null);
  }

  public static void deleteHistoryItem(ContentResolver contentResolver, long itemId) {
    contentResolver.delete(ContentUris.withAppendedId(Download.Items.CONTENT_URI_HISTORY, itemId), null,
        null);
  }

  /**
   * Counts of all history rows and of those with SUCCESS status.
   */
  public static class HistorySummary {
    public int mTotalItems;
    public int mSuccessfulItems;
  }

  public static HistorySummary getHistorySummary(ContentResolver contentResolver) {
    Cursor cur =
        contentResolver.query(Download.Items.CONTENT_URI_HISTORY, Download.Items.PROJECTION_STATUS, null,
            null, null);
    HistorySummary summary = new HistorySummary();
    // The total comes from the row count, not from the loop.
    summary.mTotalItems = cur.getCount();
    while (cur.moveToNext()) {
      // Column 1 of PROJECTION_STATUS is read as the status code.
      if (cur.getInt(1) == ItemStatus.SUCCESS.mStatusCode) {
        summary.mSuccessfulItems++;
      }
    }
    cur.close();
    return summary;
  }
  /**
   * Adds one stats row per call; date must be in epoch milliseconds to match the cutoff in
   * clearOldStats.
   */
  public static void insertStat(ContentResolver contentResolver, long date,
      int connectionType, long bytes, long timeTaken) {
    ContentValues v = new ContentValues();
    v.put("Date", date);
    v.put("ConnectionType", connectionType);
    v.put("Bytes", bytes);
    v.put("TimeTaken", timeTaken);
    contentResolver.insert(Download.Stats.CONTENT_URI, v);
  }

  public static void clearOldStats(ContentResolver contentResolver) {
    // Keep only the stats of the last 24 hours
    long dateTreshold = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
    // Deletes rows at or before the cutoff; for example at now = 100,000,000 ms the cutoff is
    // 100,000,000 - 86,400,000 = 13,600,000, and a row dated exactly then is removed.
    contentResolver.delete(Download.Stats.CONTENT_URI, "Date <= " + dateTreshold, null);
  }


}
