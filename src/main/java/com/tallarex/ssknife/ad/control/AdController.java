/*
 * Drives an AdRequestHandler by posting bare message codes to it. The constructors build the
 * handler, and start, pause, resume and cancel each send one code (1, 8, 9 and 6) for that handler
 * to act on. The context passed in must be an Activity, because it is cast directly.
 */
package com.tallarex.ssknife.ad.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.service.AdRequestHandler;

public class AdController {
    private Activity activity;
    
    private Handler handler;
    
    AdStatusListener listener;
    
    public AdController(Context context, String uniqueKey, String key) {
        activity = (Activity) context;
        handler = new AdRequestHandler(activity, uniqueKey, key);
    }
    
    /**
     * Only this constructor keeps the callback and hands the ad container to the handler.
     */
    public AdController(Context context, ViewGroup adContainer, String uniqueKey, String key, AdStatusListener callback) {
        activity = (Activity) context;
        this.listener = callback;
        handler = new AdRequestHandler(activity, adContainer, uniqueKey, key, callback);
    }

    public void start() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }
    
    public void pause() {
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
    }
    
    public void resume() {
        if (handler != null) {
            handler.sendEmptyMessage(9);
        }
    }

    public void cancel() {
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }
    }

}
