/*
 * Holds shared constants for the downloader: default speed estimates per network type, retry and
 * redirect limits, timing delays, file type codes, preference keys, log switches and byte-size
 * units.
 */
package org.eltenix.filebox.dloader.utils;

public class Constants {
    public static final long INVALID_VALUE = -1;
    public static final long DEFAULT_SPEED_UNKNOWN = -1;
    /**
     * These evaluate to 2048, 131072 and 655360, and Wi-Fi reuses the 4G value.
     */
    public static final long DEFAULT_SPEED_2G = 2 * 128 * 8;
    public static final long DEFAULT_SPEED_3G = 128 * 128 * 8;
    public static final long DEFAULT_SPEED_4G = 640 * 128 * 8;
    public static final long DEFAULT_SPEED_WIFI = DEFAULT_SPEED_4G;

    public static final int MAX_RETRY_COUNT = 3;
    public static final int MAX_REDIRECT_COUNT = 5;

    public static final long UPDATE_DELAY = 150;
    /**
     * Evaluates to 15000, one hundred times UPDATE_DELAY.
     */
    public static final long WRITE_DELAY = 150 * 100;

    public final static int FILE_TYPE_DOWNLOAD = 0;

    public final static int FILE_TYPE_MUSIC = 1;

    public final static int FILE_TYPE_IMAGE = 2;

    public final static int FILE_TYPE_VIDEO = 3;

    public static final String TAG = "DownloadBlazer";

    public static final String PREFERENCES_NAME = "settings";
    public static final String PREFERENCE_DOWNLOAD_NOTIFICATION = "Download_Notification";
    public static final String PREFERENCE_DOWNLOAD_NOTIFICATION_DEFAULT = "Download_NotificationDefault";
    public static final String PREFERENCE_DOWNLOAD_VIBRATE = "Download_Vibrate";
    public static final String PREFERENCE_VISUALIZATION = "visualization";

    public static final String ENCODING = "UTF-8";

    /**
     * Unlike LOG_LOADERS these two are not final, so they can be switched at runtime; LogUtils
     * reads them on each call.
     */
    public static boolean LOG_VERBOSE = true;
    public static boolean LOG_VERY_VERBOSE = true;
    public static final boolean LOG_LOADERS = false;

    public static final String APP_PACKAGE = "org.eltenix.filebox.dloader";

    public static final long KB = 1024;
    public static final long MB = 1024 * KB;

    /**
     * KBit is 128 and MBit is 1024 * 128 = 131072, the same value as DEFAULT_SPEED_3G.
     */
    public static final long KBit = KB / 8;
    public static final long MBit = KB * KBit;

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
}
