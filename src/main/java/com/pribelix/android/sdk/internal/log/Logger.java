package com.pribelix.android.sdk.internal.log;

import android.util.Log;

/**
 * The library's single log tag; every library class logs through here.
 */
public class Logger {
    /**
     * Filtering the log on this tag shows only this library's output.
     */
    private static final String TAG = "OlAndroidLibrary";

    /**
     * Only static methods; never instantiated.
     */
    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
