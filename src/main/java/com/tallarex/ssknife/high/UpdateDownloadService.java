/*
 * Each start with both extras runs its download on a new thread, so several downloads can run at
 * once. They all share one notification. stopSelf(startId) stops the service only when startId is
 * the latest start, so a download that ends early does not stop one that began after it. The
 * notification shows the progress bar, then either a failure text or a ready text that launches
 * the package installer when tapped.
 */
package com.tallarex.ssknife.high;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tallarex.ssknife.ad.data.AdPaths;
import com.tallarex.ssknife.ad.util.UtFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the update that UpdateChecker found ("sProductDisplayName", "sWebPage") into external
 * storage with a progress notification, then offers it for install through the notification.
 * Started without them, as the splash does, it stops itself.
 */
public class UpdateDownloadService extends Service {
    /**
     * The single notification id: downloads running together overwrite each other's notification.
     */
    private static final int NOTIFICATION_ID = 65600;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so
        // intent is always the one given to startService.
        final String name = intent.getStringExtra("sProductDisplayName");
        final String url = intent.getStringExtra("sWebPage");
        if (name == null || url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The download runs off the main thread, where Android forbids network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(name, url);
                // Runs after both success and failure, once download has returned.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String name, String url) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels are required from Android O on. Creating one with an existing
            // id does not add a second; it can change the name shown.
            manager.createNotificationChannel(new NotificationChannel("update", name, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update")
                .setSmallIcon(R.drawable.note_def)
                .setContentTitle(name)
                .setProgress(100, 0, false);
        manager.notify(NOTIFICATION_ID, builder.build());
        // The file is named after the URL's last path segment; a URL ending in /files/app-2.apk
        // saves as app-2.apk under AdPaths.highDirectory.
        File file = new File(AdPaths.highDirectory, Uri.parse(url).getLastPathSegment());
        try {
            file.getParentFile().mkdirs();
            URLConnection connection = new URL(url).openConnection();
            // -1 when the server sends no length, in which case progress stays at 0 for the whole
            // download.
            long total = connection.getContentLength();
            long done = 0;
            int lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    done += len;
                    // done * 100 is computed as a long so it cannot overflow int. For total
                    // 2,000,000 and done 500,000 this gives 25. The notification is re-posted only
                    // when the percentage changes, so at most 100 progress updates go out.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        manager.notify(NOTIFICATION_ID, builder.setProgress(100, progress, false).build());
                    }
                }
            }
        } catch (Exception e) {
            Log.w("UpdateDownloadService", "download failed: " + url, e);
            // A maximum and progress of 0 remove the progress bar, leaving the title and the
            // failure text.
            manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false)
                    .setContentText(getString(R.string.update_failed)).build());
            return;
        }
        // Tapping the finished notification opens the package installer for the saved file;
        // setAutoCancel removes the notification on that tap.
        PendingIntent install = PendingIntent.getActivity(this, 0, UtFileProvider.getInstallIntent(this, file), 0);
        manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false)
                .setContentText(getString(R.string.update_ready))
                .setContentIntent(install)
                .setAutoCancel(true)
                .build());
    }
}
