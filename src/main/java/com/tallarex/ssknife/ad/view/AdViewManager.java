package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.tallarex.ssknife.ad.control.AdController;
import com.tallarex.ssknife.ad.listener.AdStatusListener;

/**
 * An ad slot in a page's layout, requested as soon as it is made. Its number is the slot's unique
 * key among the controllers.
 */
public class AdViewManager {
    private AdController controller;

    public AdViewManager(Activity activity, ViewGroup container, AdStatusListener listener, int uniqueKey, String key) {
        controller = new AdController(activity, container, String.valueOf(uniqueKey), key, listener);
        controller.start();
    }

    public void release() {
        controller.cancel();
    }
}
