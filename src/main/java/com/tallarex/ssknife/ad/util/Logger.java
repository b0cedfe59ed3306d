/*
 * Sends info and debug messages to the Android log under the one tag "ad".
 */
package com.tallarex.ssknife.ad.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "ad";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
