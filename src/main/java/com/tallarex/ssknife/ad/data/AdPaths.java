/*
 * Holds the shared external-storage folder path, ending in a slash.
 */
package com.tallarex.ssknife.ad.data;

import android.os.Environment;

public class AdPaths {
    public static String highDirectory = Environment.getExternalStorageDirectory() + "/high/";

}
