/*
 * Wraps android.util.Log with printf-style formatting under the shared Constants.TAG. The two
 * verbose levels are gated on Constants switches, while info, warning and error always log.
 */
package org.eltenix.filebox.dloader.utils;

import android.util.Log;

public class LogUtils {
    public static void logVeryVerbose(String message, Object... args) {
        // The flag is checked before String.format, so a disabled verbose call skips the
        // formatting cost.
        if (Constants.LOG_VERY_VERBOSE) {
            Log.v(Constants.TAG, String.format(message, args));
        }
    }

    public static void logVerbose(String message, Object... args) {
        if (Constants.LOG_VERBOSE) {
            Log.v(Constants.TAG, String.format(message, args));
        }
    }

    public static void logInfo(String message, Object... args) {
        Log.i(Constants.TAG, String.format(message, args));
    }

    public static void logInfo(Throwable e, String message, Object... args) {
        // The Throwable overloads pass the exception to Log so that its stack trace is written
        // along with the message.
        Log.i(Constants.TAG, String.format(message, args), e);
    }

    public static void logWarning(String message, Object... args) {
        Log.w(Constants.TAG, String.format(message, args));
    }

    public static void logWarning(Throwable e, String message, Object... args) {
        Log.w(Constants.TAG, String.format(message, args), e);
    }

    public static void logError(String message, Object... args) {
        Log.e(Constants.TAG, String.format(message, args));
    }

    public static void logError(Throwable e, String message, Object... args) {
        Log.e(Constants.TAG, String.format(message, args), e);
    }

    public static void remoteLog(String logData, Object... args) {
    }
}
