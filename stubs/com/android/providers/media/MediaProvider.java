// Stand-in for the media provider of a device that this app targets (SDK 19), which keeps rows by file path.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One in-memory table for every media URI; selections run as given. Register it for
 * MediaStore.AUTHORITY, as the device does.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY, "
                        + MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.TITLE + " TEXT, "
                        + MediaStore.MediaColumns.SIZE + " INTEGER, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                        + MediaStore.Audio.AudioColumns.IS_RINGTONE + " INTEGER, "
                        + MediaStore.Audio.AudioColumns.IS_NOTIFICATION + " INTEGER, "
                        + MediaStore.Audio.AudioColumns.IS_ALARM + " INTEGER, "
                        + MediaStore.Audio.AudioColumns.IS_MUSIC + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and returns 0, where the device's provider updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the device's provider gives the MIME type of a media URI.
        return null;
    }
}
