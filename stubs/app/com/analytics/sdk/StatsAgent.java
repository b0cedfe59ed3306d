package com.analytics.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics agent, which is not served. It sends nothing: each call writes one
 * log line under the tag "StatsAgent".
 */
public class StatsAgent {
    private static final String TAG = "StatsAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId + " in " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }
}
