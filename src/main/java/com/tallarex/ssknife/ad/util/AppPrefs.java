/*
 * Each call opens the named preferences file again through the Context, so callers share values
 * only through that file. Writes use commit, which saves before returning.
 */
package com.tallarex.ssknife.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String values kept under a name ("apps_url", "apps_local", ...), one private preferences file a
 * name.
 */
public class AppPrefs {

    public static String getValue(Context context, String name, String key) {
        // Returns null when the key is absent.
        return prefs(context, name).getString(key, null);
    }

    /**
     * The first key that holds the value, or null.
     */
    public static String findKeyByValue(Context context, String name, String value) {
        // getAll has no defined order, so "first" means first in its iteration. A value stored as
        // any type but String never matches.
        for (Map.Entry<String, ?> entry : prefs(context, name).getAll().entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static void removeValue(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).commit();
    }

    /**
     * Every value goes through one editor and one commit, so they are saved together. A null value
     * removes its key instead.
     */
    public static void putValues(Context context, String name, Map<String, String> values) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
