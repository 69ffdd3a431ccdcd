package com.pelvevik.autorunmarket.config;

import android.util.Log;

/**
 * Tag-based logging over android.util.Log: messages as (tag, message), exceptions as
 * (tag, exception) with their stack trace.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * log and debug both write at debug level. error, logError and logException are identical.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, Exception e) {
        // String.valueOf yields "null" instead of throwing when e is null.
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logError(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
