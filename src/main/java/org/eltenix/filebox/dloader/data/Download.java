/*
 * Contract shared by the provider and its clients: the authority, column names, MIME types,
 * content URIs and ready-made projections for the Item and Stats tables. The package-private Impl
 * classes hold the database name, version and SQL that DataProvider uses. Items and Stats
 * implement BaseColumns, so _ID names the autoincrement primary key that both tables declare.
 */
package org.eltenix.filebox.dloader.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Download {

	/**
	 * DataProvider registers its URI patterns under this authority, and every content URI below is
	 * built from it.
	 */
	public static final String AUTHORITY = "org.eltenix.filebox.dloader"; 

	static class Impl {
		static final String DATABASE_NAME = "download";
		/**
		 * Raising this makes DatabaseHelper.onUpgrade drop and recreate both tables, losing their
		 * rows.
		 */
		static final int DATABASE_VERSION = 1;
	}
	
	public static class Items implements BaseColumns {
		/**
		 * Holds an ItemStatus code; the provider splits rows into queue and history by this
		 * column.
		 */
		public static final String STATUS = "Status";
		public static final String DOWNLOAD_URL = "DownloadUrl";
		public static final String FILE_PATH = "FilePath";
		public static final String TEMP_FILE_PATH = "TempFilePath";
		public static final String BYTES_TOTAL = "BytesTotal";
		public static final String BYTES_DOWNLOADED = "BytesDownloaded";
		public static final String LAST_MODIFIED = "LastModified";
		public static final String QUEUE_ORDER = "QueueOrder";
		public static final String HEADER_ETAG = "HeaderETag";
		public static final String RETRY_COUNT = "RetryCount";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.mdjsoftware.item";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.mdjsoftware.item";
		
		/**
		 * Both URIs address the same Item table; DataProvider tells them apart only by the Status
		 * filter.
		 */
		public static final Uri CONTENT_URI_QUEUE = Uri.parse("content://" + AUTHORITY + "/items/queue");
		public static final Uri CONTENT_URI_HISTORY = Uri.parse("content://" + AUTHORITY + "/items/history");
		
		/**
		 * Lists every column in table order, including _ID.
		 */
		public static final String[] PROJECTION_ALL = new String[] {_ID, STATUS, DOWNLOAD_URL, FILE_PATH, TEMP_FILE_PATH,
			BYTES_TOTAL, BYTES_DOWNLOADED, LAST_MODIFIED, QUEUE_ORDER, HEADER_ETAG, RETRY_COUNT};
		
		public static final String[] PROJECTION_ID = new String[] {_ID};
		public static final String[] PROJECTION_QUEUE_ORDER = new String[] {QUEUE_ORDER};
		public static final String[] PROJECTION_STATUS = new String[] {_ID, STATUS};
		
		static class Impl {
			public static final String TABLE = "Item";
			
			public static final String CREATE =
					"CREATE TABLE " + TABLE + " ("
						+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ STATUS + " INTEGER, "
						+ DOWNLOAD_URL + " TEXT, "
						+ FILE_PATH + " TEXT, "
						+ TEMP_FILE_PATH + " TEXT, "
						
						+ BYTES_TOTAL + " INTEGER, "
						+ BYTES_DOWNLOADED + " INTEGER, "
						
						+ LAST_MODIFIED + " INTEGER, "
						+ QUEUE_ORDER + " REAL, "
						+ HEADER_ETAG + " TEXT, "
						+ RETRY_COUNT + " INTEGER"
						
					+ ");";

			public static final String DROP =
				"DROP TABLE IF EXISTS " + TABLE;
		}
	}

	public static class Stats implements BaseColumns {
		public static final String DATE = "Date";
		public static final String CONNECTION_TYPE = "ConnectionType";
		public static final String BYTES = "Bytes";
		public static final String TIME_TAKEN = "TimeTaken";
		
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.mdjsoftware.stats";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.mdjsoftware.stats";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");
		
		public static final String[] PROJECTION_ALL = new String[] {_ID, DATE, CONNECTION_TYPE, BYTES, TIME_TAKEN};
		
		/**
		 * The second element packs two aggregate expressions separated by a comma, so it yields
		 * two result columns. SUM gives NULL when no rows match, and COALESCE turns that into -1.
		 * The aliases let readers look the sums up by the plain Bytes and TimeTaken names.
		 */
		public static final String[] PROJECTION_AGGREGATE = new String[] {CONNECTION_TYPE,
				"COALESCE(SUM(" + BYTES + "), -1) AS " + BYTES + ", "
				+ "COALESCE(SUM(" + TIME_TAKEN + "), -1) AS " + TIME_TAKEN};
		
		static class Impl {
			static final String TABLE = "Stats";
			
			static final String CREATE =
				"CREATE TABLE " + TABLE + " ("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DATE + " INTEGER, "
					+ CONNECTION_TYPE + " INTEGER, "
					+ BYTES + " INTEGER, "
					+ TIME_TAKEN + " INTEGER"
				+ ");";
			
			static final String DROP =
				"DROP TABLE IF EXISTS " + TABLE;
		}
	}
}
