/*
 * Exposes the download database through a content provider: one Item table seen as two
 * collections, items/queue and items/history, split by status, plus a Stats table. Each call maps
 * its URI to a code through sUriMatcher and builds a WHERE clause from that code's status or id
 * filter, joined by AND to the caller's selection. It runs the clause on the database that
 * DatabaseHelper opens on first use, then notifies observers. Queue holds rows with PENDING,
 * WAITING or RUNNING status and history holds the rest, so an update that changes status also
 * notifies the other collection. Inserts accept only queue items and stats.
 */
package org.eltenix.filebox.dloader.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TimingLogger;

public class DataProvider extends ContentProvider {
	
	/**
	 * Match codes returned by sUriMatcher; each collection has a directory code and an id code,
	 * and the switch in every method dispatches on them.
	 */
	private static final int CODE_ITEMS_QUEUE = 1;
	private static final int CODE_ITEM_QUEUE_ID = 2;
	
	private static final int CODE_ITEMS_HISTORY = 5;
	private static final int CODE_ITEM_HISTORY_ID = 6;
	
	private static final int CODE_STATS = 7;
	private static final int CODE_STAT_ID = 8;
	
	private static final String PATH_ITEMS_QUEUE = "items/queue";
	/**
	 * The # wildcard matches only a numeric segment, so a URI such as items/queue/5 reaches the id
	 * code and getLastPathSegment yields digits.
	 */
	private static final String PATH_ITEM_QUEUE_ID = "items/queue/#";
	
	private static final String PATH_ITEMS_HISTORY = "items/history";
	private static final String PATH_ITEM_HISTORY_ID = "items/history/#";
	
	private static final String PATH_STATS = "stats";
	private static final String PATH_STAT_ID = "stats/#";
	
	/**
	 * NO_MATCH is returned for unregistered URIs, and each method's default branch turns it into
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		sUriMatcher.addURI(Download.AUTHORITY, PATH_ITEMS_QUEUE, CODE_ITEMS_QUEUE);
		sUriMatcher.addURI(Download.AUTHORITY, PATH_ITEM_QUEUE_ID, CODE_ITEM_QUEUE_ID);
		
		sUriMatcher.addURI(Download.AUTHORITY, PATH_ITEMS_HISTORY, CODE_ITEMS_HISTORY);
		sUriMatcher.addURI(Download.AUTHORITY, PATH_ITEM_HISTORY_ID, CODE_ITEM_HISTORY_ID);
		
		sUriMatcher.addURI(Download.AUTHORITY, PATH_STATS, CODE_STATS);
		sUriMatcher.addURI(Download.AUTHORITY, PATH_STAT_ID, CODE_STAT_ID);
	}	
	
	/**
	 * Creates both tables on first open; onUpgrade drops and recreates them, so any version change
	 * discards stored items and stats.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, Download.Impl.DATABASE_NAME, null, Download.Impl.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(Download.Items.Impl.CREATE);
			db.execSQL(Download.Stats.Impl.CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(Download.Stats.Impl.DROP);
			db.execSQL(Download.Items.Impl.DROP);
			onCreate(db);
		}
		
	}

	
	private DatabaseHelper mDbHelper;

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened, created or upgraded on the
		// first getReadableDatabase or getWritableDatabase call inside a query or write.
		mDbHelper = new DatabaseHelper(getContext());
        return true;
	}

	/**
	 * Queue and history share the item MIME types because both are views of the one Item table.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
	        case CODE_ITEMS_QUEUE:
	        case CODE_ITEMS_HISTORY:
	        	type = Download.Items.CONTENT_TYPE;
	            break;

	        case CODE_ITEM_QUEUE_ID:
	        case CODE_ITEM_HISTORY_ID:
	        	type = Download.Items.CONTENT_ITEM_TYPE;
	            break;
	            
	        case CODE_STATS:
	        	type = Download.Stats.CONTENT_TYPE;
	        	break;
	        	
	        case CODE_STAT_ID:
	        	type = Download.Stats.CONTENT_ITEM_TYPE;
	        	break;
	            
	        default:
	            throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
		
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// TimingLogger collects splits but writes them to the log only when the DbTiming tag is
		// enabled for verbose logging.
		TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.insert uri=" + uri.getPath());
		
		long id;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		// Only the queue directory and the stats directory accept inserts; id URIs and
		// items/history fall to the default branch.
		case CODE_ITEMS_QUEUE:
			// STATUS must be present (a missing value makes intValue throw) and equal PENDING's
			// code 100; a new row with any other status would fall into history rather than the
			// queue the caller addressed.
			int status = values.getAsInteger(Download.Items.STATUS).intValue();
			if (status != ItemStatus.PENDING.mStatusCode) {
				throw new IllegalArgumentException("Item inserted in 'queue' subtable must have 'Pending' status");
			}
			// DOWNLOAD_URL is the null-column hack, so an empty ContentValues still inserts a row
			// with that column null; insert returns -1 on failure.
			id = db.insert(Download.Items.Impl.TABLE, Download.Items.DOWNLOAD_URL, values);
			break;
			
		case CODE_STATS:
			id = db.insert(Download.Stats.Impl.TABLE, Download.Stats.CONNECTION_TYPE, values);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		if (id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		timings.addSplit("DB part");

		// The new id is appended to the request URI, e.g. items/queue plus 7 gives items/queue/7,
		// which is both notified and returned.
		Uri insertedUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(insertedUri, null);

		timings.addSplit("Notify part");
		timings.dumpToLog();
		
		return insertedUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.update uri=" + uri.getPath());

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Set only when a status change moves rows between queue and history, so observers of the
		// other collection are told as well.
		Uri otherUri = null;
		int rowsAffected;
		switch (sUriMatcher.match(uri)) {
		case CODE_ITEMS_QUEUE:
			// ItemStatus.toString returns the numeric code, so this becomes Status IN (100, 101,
			// 102), followed by AND and the caller's selection when one is given; its ?
			// placeholders are filled from selectionArgs.
			String queueWhere = Download.Items.STATUS + " IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING
					+ ", " + ItemStatus.RUNNING + ")" + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.update(Download.Items.Impl.TABLE, values, queueWhere, selectionArgs);
			
			// A new STATUS outside 100 to 102 moves matched rows out of the queue, e.g. setting
			// 200 (SUCCESS) makes history observers refresh too; with no STATUS in values,
			// otherUri stays null.
			Integer queueInsertStatus = values.getAsInteger(Download.Items.STATUS);
			if (queueInsertStatus != null && queueInsertStatus.intValue() != ItemStatus.PENDING.mStatusCode
					&& queueInsertStatus.intValue() != ItemStatus.WAITING.mStatusCode
					&& queueInsertStatus.intValue() != ItemStatus.RUNNING.mStatusCode) {
				otherUri = Download.Items.CONTENT_URI_HISTORY;
			}
			break;
			
		case CODE_ITEM_QUEUE_ID:
			// The id comes from the URI path and no status filter is added, so an id URI updates
			// the row whichever collection it is in.
			String idWhere = BaseColumns._ID + "=" + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.update(Download.Items.Impl.TABLE, values, idWhere, selectionArgs);
			
			Integer queueIdInsertStatus = values.getAsInteger(Download.Items.STATUS);
			if (queueIdInsertStatus != null && queueIdInsertStatus.intValue() != ItemStatus.PENDING.mStatusCode
					&& queueIdInsertStatus.intValue() != ItemStatus.WAITING.mStatusCode
					&& queueIdInsertStatus.intValue() != ItemStatus.RUNNING.mStatusCode) {
				// items/queue/5 moved to a finished status is also announced as items/history/5.
				otherUri = Uri.withAppendedPath(Download.Items.CONTENT_URI_HISTORY, uri.getLastPathSegment());
			}
			break;
			
		case CODE_ITEMS_HISTORY:
			// Complement of the queue filter: Status NOT IN (100, 101, 102) selects finished,
			// cancelled and failed rows.
			String historyWhere = Download.Items.STATUS + " NOT IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING
					+ "," + ItemStatus.RUNNING + ")" + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.update(Download.Items.Impl.TABLE, values, historyWhere, selectionArgs);
			
			Integer historyInsertStatus = values.getAsInteger(Download.Items.STATUS);
			// Setting a queue status (100 to 102) on history rows moves them back into the queue,
			// so queue observers are notified.
			if (historyInsertStatus != null && (historyInsertStatus.intValue() == ItemStatus.PENDING.mStatusCode
					|| historyInsertStatus.intValue() == ItemStatus.WAITING.mStatusCode
					|| historyInsertStatus.intValue() == ItemStatus.RUNNING.mStatusCode)) {
				otherUri = Download.Items.CONTENT_URI_QUEUE;
			}
			break;
			
		case CODE_ITEM_HISTORY_ID:
			String historyIdWhere = BaseColumns._ID + "=" + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.update(Download.Items.Impl.TABLE, values, historyIdWhere, selectionArgs);
			
			Integer historyIdInsertStatus = values.getAsInteger(Download.Items.STATUS);
			if (historyIdInsertStatus != null && (historyIdInsertStatus.intValue() == ItemStatus.PENDING.mStatusCode
					|| historyIdInsertStatus.intValue() == ItemStatus.WAITING.mStatusCode
					|| historyIdInsertStatus.intValue() == ItemStatus.RUNNING.mStatusCode)) {
				otherUri = Uri.withAppendedPath(Download.Items.CONTENT_URI_QUEUE, uri.getLastPathSegment());
			}
			break;
			
		case CODE_STATS:
			// Stats directory URIs add no filter of their own; the caller's selection is passed
			// unchanged, and a null selection updates every row.
			rowsAffected = db.update(Download.Stats.Impl.TABLE, values, selection, selectionArgs);
			break;
			
		case CODE_STAT_ID:
			String where = BaseColumns._ID + "=" + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.update(Download.Stats.Impl.TABLE, values, where, selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		timings.addSplit("DB part");

		// The request URI is notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
        if (otherUri != null) {
        	getContext().getContentResolver().notifyChange(otherUri, null);
        }
        
		timings.addSplit("Notify part");
		timings.dumpToLog();

        return rowsAffected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes use the same filters as update; removed rows leave both collections, so only the
		// request URI is notified.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		int rowsAffected;
		switch (sUriMatcher.match(uri)) {
		case CODE_ITEMS_QUEUE:
			String queueWhere = Download.Items.STATUS + " IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING
					+ ", " + ItemStatus.RUNNING + ")" + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.delete(Download.Items.Impl.TABLE, queueWhere, selectionArgs);
			break;
			
		case CODE_ITEM_QUEUE_ID:
		// Both id codes delete by _ID alone, so items/history/5 removes row 5 even while it is
		// still queued.
		case CODE_ITEM_HISTORY_ID:
			String idWhere = BaseColumns._ID + "=" + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.delete(Download.Items.Impl.TABLE, idWhere, selectionArgs);
			break;
			
		case CODE_ITEMS_HISTORY:
			String historyWhere = Download.Items.STATUS + " NOT IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING
					+ ", " + ItemStatus.RUNNING + ")" + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.delete(Download.Items.Impl.TABLE, historyWhere, selectionArgs);
			break;
			
		case CODE_STATS:
			// With a null selection this clears the whole Stats table.
			rowsAffected = db.delete(Download.Stats.Impl.TABLE, selection, selectionArgs);
			break;
			
		case CODE_STAT_ID:
			String where = BaseColumns._ID + "=" + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			rowsAffected = db.delete(Download.Stats.Impl.TABLE, where, selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
        getContext().getContentResolver().notifyChange(uri, null);
        
        return rowsAffected;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		TimingLogger timings = new TimingLogger("DbTiming", "DataProvider.query uri=" + uri.getPath());

		// The builder joins the appendWhere filter to the caller's selection with AND, the same
		// result update and delete get by string concatenation.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
        case CODE_ITEMS_QUEUE:
            qb.setTables(Download.Items.Impl.TABLE);
            qb.appendWhere(Download.Items.STATUS + " IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING + ", "
            		+ ItemStatus.RUNNING + ")");
            // The queue defaults to QueueOrder ascending; a non-empty sortOrder from the caller
            // takes precedence.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Download.Items.QUEUE_ORDER;
            }
            break;

        case CODE_ITEM_QUEUE_ID:
        case CODE_ITEM_HISTORY_ID:
            qb.setTables(Download.Items.Impl.TABLE);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
            break;
            
        case CODE_ITEMS_HISTORY:
        	qb.setTables(Download.Items.Impl.TABLE);
            qb.appendWhere(Download.Items.STATUS + " NOT IN (" + ItemStatus.PENDING + ", " + ItemStatus.WAITING + ", "
            		+ ItemStatus.RUNNING + ")");
            if (TextUtils.isEmpty(sortOrder)) {
                // History defaults to the most recently modified item first.
                sortOrder = Download.Items.LAST_MODIFIED + " DESC";
            }
            break;
            
        case CODE_STATS:
        	qb.setTables(Download.Stats.Impl.TABLE);
            if (TextUtils.isEmpty(sortOrder)) {
                // Stats default to Date ascending.
                sortOrder = Download.Stats.DATE;
            }
        	break;
        	
        case CODE_STAT_ID:
        	qb.setTables(Download.Stats.Impl.TABLE);
            qb.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI, which also watches URIs below it, so
        // notifyChange calls from insert, update and delete for this collection or one of its ids
        // reach whoever holds the cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        timings.addSplit("DB part");
        timings.dumpToLog();
        
        return c;
	}
}
