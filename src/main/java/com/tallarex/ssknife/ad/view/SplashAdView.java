package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.tallarex.ssknife.ad.control.AdController;
import com.tallarex.ssknife.ad.listener.AdStatusListener;

/**
 * The open-screen ad slot of the splash: requested as soon as it is made.
 */
public class SplashAdView {
    private AdController controller;

    public SplashAdView(Activity activity, ViewGroup container, AdStatusListener listener, String key) {
        controller = new AdController(activity, container, "open_screen", key, listener);
        controller.start();
    }

    public void stop() {
        controller.cancel();
    }
}
