/*
 * Reads display sizes and system bar heights for an activity. The bar heights come from the
 * platform's dimension resources by name.
 */
package com.tallarex.ssknife.ad.data;

import android.app.Activity;
import android.graphics.Point;

public class ScreenUtil {

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    /**
     * The whole display, system bars included.
     */
    public static Point getFullScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The part of the display that the navigation bar leaves to the app.
     */
    public static Point getNavViewSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private static int getSystemDimension(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, so a missing bar reads
        // as a height of 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
