/*
 * Sends reader-layer text to the Android debug log, and throwables to the error log with their
 * stack trace.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Logging of the reader layer.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void write(String tag, String message) {
        Log.d(tag, message);
    }

    public static void write(String tag, Throwable throwable) {
        Log.e(tag, throwable.toString(), throwable);
    }
}
