// Stand-in for the maker's own library com.feedss.lib (not served): android.util.Log behind per-level switches.
package com.feedss.lib.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static boolean verboseEnabled = true, debugEnabled = true, infoEnabled = true,
            warnEnabled = true, errorEnabled = true, assertEnabled = true;

    public static void debug(String msg) {
        if (debugEnabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (infoEnabled) Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        if (warnEnabled) Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        if (errorEnabled) Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        if (errorEnabled) Log.e(TAG, String.valueOf(msg), t);
    }

    /** Verbose output. */
    public static void log(String msg) {
        if (verboseEnabled) Log.v(TAG, String.valueOf(msg));
    }

    /** Verbose output. */
    public static void print(String msg) {
        log(msg);
    }

    public static void printException(Throwable t) {
        if (errorEnabled) Log.e(TAG, "exception", t);
    }
}
