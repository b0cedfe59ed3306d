package com.tallarex.ssknife.ad.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallarex.ssknife.ad.data.AdInfo;
import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.util.HttpUtil;
import com.tallarex.ssknife.ad.util.Logger;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.high.R;

import java.io.File;
import java.util.List;

/**
 * Runs one ad slot on the main thread. Messages: 1 requests the slot's ads and shows them, 5 is a
 * status from the shown ad for the listener (13, its close button, also closes it), 6 cancels,
 * 8 and 9 pause and resume; from DownloadService 4 installs a downloaded APK and 7 lets the ad
 * start a download again.
 */
public class AdRequestHandler extends Handler {
    private Activity activity;
    private ViewGroup container;
    private String uniqueKey;
    private String key;
    private AdStatusListener listener;
    private AdDisplayTask task;
    private boolean paused;
    private boolean startPending;
    private boolean cancelled;

    public AdRequestHandler(Activity activity, String uniqueKey, String key) {
        this(activity, null, uniqueKey, key, null);
    }

    public AdRequestHandler(Activity activity, ViewGroup container, String uniqueKey, String key, AdStatusListener listener) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.container = container;
        this.uniqueKey = uniqueKey;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A start while paused waits for the resume.
                if (paused) {
                    startPending = true;
                } else {
                    requestAds();
                }
                break;
            case 4:
                activity.startActivity(UtFileProvider.getInstallIntent(activity, new File(msg.getData().getString("filepath"))));
                break;
            case 5:
                reportStatus(msg.arg1, msg.arg2, msg.getData().getString("url"));
                break;
            case 6:
                cancelled = true;
                closeAd();
                break;
            case 7:
                if (task != null) {
                    task.resetDownloading();
                }
                break;
            case 8:
                paused = true;
                break;
            case 9:
                paused = false;
                if (startPending) {
                    startPending = false;
                    requestAds();
                }
                break;
        }
    }

    private void requestAds() {
        final String url = activity.getString(R.string.ad_server) + "?key=" + Uri.encode(key);
        Logger.info(uniqueKey + " requests " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply = HttpUtil.fetch(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        showAds(reply);
                    }
                });
            }
        }).start();
    }

    /**
     * No reply reports 1, an unreadable reply 2 and an empty list 3; AdDisplayTask reports 4 when
     * no ad in the list can be shown.
     */
    private void showAds(String reply) {
        if (cancelled) {
            return;
        }
        if (reply.isEmpty()) {
            reportStatus(1, 0, null);
            return;
        }
        List<AdInfo> ads;
        try {
            ads = new Gson().fromJson(reply, new TypeToken<List<AdInfo>>() {}.getType());
        } catch (RuntimeException e) {
            reportStatus(2, 0, null);
            return;
        }
        if (ads == null || ads.isEmpty()) {
            reportStatus(3, 0, null);
            return;
        }
        // Only the open-screen slot (SplashAdView) fills its screen with an insert ad; the other
        // slots lay a banner or insert out in their container and give it the extra close button.
        boolean openScreen = "open_screen".equals(uniqueKey);
        task = new AdDisplayTask(activity, container, ads, !openScreen, openScreen, this);
        task.execute(new String[]{key});
    }

    private void reportStatus(int status, int action, String url) {
        if (cancelled || listener == null) {
            return;
        }
        if (status == 11 && action == 16) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (status == 11 && action == 14) {
            status = 14;
        } else if (status == 13) {
            closeAd();
        }
        boolean banner = task != null && task.currentAd != null && "banner".equals(task.currentAd.getDownloadUrl());
        listener.onAdStatus(status, banner);
    }

    private void closeAd() {
        if (task != null) {
            task.cancel(true);
            task.release();
            container.removeView(task.adContainer);
        }
    }
}
