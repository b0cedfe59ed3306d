package com.tallarex.ssknife.ad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.tallarex.ssknife.ad.util.AppPrefs;
import com.tallarex.ssknife.ad.util.HttpUtil;
import com.tallarex.ssknife.ad.view.NoteActivity;

/**
 * "com.ut.activate.intent" (DownloadTask, for an app downloaded here that is installed already)
 * launches the app and requests its "active" report URLs. When a package downloaded here is
 * installed (PACKAGE_ADDED, registered by DownloadService), it requests the "install" report URLs
 * and sends "com.ut.activate.intent.note", which DownloadService turns into a notification.
 */
public class ActivateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.ut.activate.intent".equals(intent.getAction())) {
            String pkg = intent.getStringExtra("pkg");
            Intent open = new Intent(context, NoteActivity.class);
            open.putExtra("pkg", pkg);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
            requestReports(context, pkg + "active");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String pkg = intent.getData().getSchemeSpecificPart();
            if (AppPrefs.getValue(context, "apps_note", pkg) == null) {
                return;
            }
            requestReports(context, pkg + "install");
            Intent note = new Intent("com.ut.activate.intent.note");
            note.setPackage(context.getPackageName());
            note.putExtra("pkg", pkg);
            context.sendBroadcast(note);
        }
    }

    private void requestReports(Context context, String name) {
        String json = AppPrefs.getValue(context, "apps_report", name);
        if (json == null) {
            return;
        }
        for (String url : new Gson().fromJson(json, String[].class)) {
            HttpUtil.ping(url);
        }
    }
}
