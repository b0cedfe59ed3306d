package com.tallarex.ssknife.ad.util;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Sizes in pixels, as floats so that callers can divide them.
 */
public class DisplayUtil {

    public static float getScreenWidth(Activity activity) {
        return getRealMetrics(activity).widthPixels;
    }

    public static float getScreenHeight(Activity activity) {
        return getRealMetrics(activity).heightPixels;
    }

    /**
     * The width of the app's window, which excludes a navigation bar at the side.
     */
    public static float getWindowWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height of the activity's content view, 0 before its first layout.
     */
    public static float getContentHeight(Activity activity) {
        return activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
    }

    public static String addClickId(String url, String clickId) {
        return Uri.parse(url).buildUpon().appendQueryParameter("clickid", clickId).build().toString();
    }

    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
