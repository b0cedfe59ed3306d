/*
 * Runs DownloadService and DownloadTask against the server's files and reads their progress from
 * the titles of the notifications they post. Each test records DownloadService.nextNotificationId
 * before starting the service, because the service posts under that id, and an unchanged counter
 * afterwards means no download notification was posted. downloadIntent builds the same extras a
 * download ad click gives (key, messenger, ad_domain) and collects the what codes the service
 * sends back. AppPrefs tables are filled beforehand to lead the service into its
 * already-installed, already-downloaded and install-broadcast cases.
 */
package com.tallarex.ssknife.ad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Looper;
import android.view.View;

import com.tallarex.ssknife.AppHarness;
import com.tallarex.ssknife.SplashActivity2;
import com.tallarex.ssknife.ad.data.AdPaths;
import com.tallarex.ssknife.ad.data.AdResponse;
import com.tallarex.ssknife.ad.util.AppPrefs;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Returns null until a notification with that id has been posted, which lets the loops below
     * poll on it.
     */
    private String title(int id) {
        Notification n = notifications.getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aDownloadAdClickFetchesTheApkAndOffersItForInstall() throws Exception {
        StubServers.startAdServer();
        MyApplicatioin.getHelper().setTermsShown(true);
        AppHarness.grantPermissions();
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        final View splashLayout = splash.findViewById(R.id.cl_splash);
        // The ad's button appears asynchronously. Clicking its parent starts several services, so
        // the loop takes them in order up to DownloadService, which is then created by hand
        // because Robolectric only records started services.
        AppHarness.idleUntil(() -> AppHarness.findButton(splashLayout) != null);
        ((View) AppHarness.findButton(splashLayout).getParent()).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(DownloadService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        int id = DownloadService.nextNotificationId;
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        // The start title can be replaced quickly by later ones, so the looper runs one task at a
        // time and the title is checked after each; idle() could run past it.
        while (title(id) == null) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals("开始下载:Ad Game", title(id));
        AppHarness.idleUntil(() -> ("下载完成:Ad Game").equals(title(id)));
        // The finished file is recorded in apps_local under the package name as
        // AdPaths.highDirectory plus adgame_utt.apk. The install offer is the ACTION_VIEW intent
        // typed as an APK, found by skipping other started activities. Both the start and done
        // report URLs must have been requested.
        assertEquals(AdPaths.highDirectory + "adgame_utt.apk", AppPrefs.getValue(app, "apps_local", "com.example.adgame"));
        Intent install = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(StubServers.requests.contains("/report/start?ad=splash"));
        assertTrue(StubServers.requests.contains("/report/done?ad=splash"));
    }

    /** The intent that AdDisplayTask gives DownloadService for a download ad of the stand-in. */
    private Intent downloadIntent(String apk, List<Integer> handlerMessages) {
        AdResponse ad = new AdResponse();
        ad.setDownloadUrl("http://localhost:18080/files/" + apk);
        // The file name gets the _utt suffix, e.g. adgame.apk becomes adgame_utt.apk.
        ad.setFileName(apk.replace(".apk", "_utt.apk"));
        ad.setDisplayName("Ad Game");
        ad.setStartReportUrls(Arrays.asList("http://localhost:18080/report/start?ad=t"));
        ad.setDoneReportUrls(Arrays.asList("http://localhost:18080/report/done?ad=t"));
        ad.setInstallReportUrls(Arrays.asList("http://localhost:18080/report/install?ad=t"));
        ad.setActiveReportUrls(Arrays.asList("http://localhost:18080/report/active?ad=t"));
        // Runs on the main looper, so replies arrive only while it is idled, which idleUntil does.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handlerMessages.add(msg.what);
            }
        };
        return new Intent(app, DownloadService.class).putExtra("key", "ok")
                .putExtra("messenger", new Messenger(handler)).putExtra("ad_domain", ad);
    }

    @Test
    public void anHttpErrorNotifiesTheFailureAndResetsTheAd() throws Exception {
        StubServers.startAdServer();
        List<Integer> messages = new ArrayList<>();
        int id = DownloadService.nextNotificationId;
        // The server has no missing.apk, so the download fails: the notification is retitled with
        // the error and what 7 is sent back.
        Robolectric.buildService(DownloadService.class, downloadIntent("missing.apk", messages)).create().startCommand(0, 1);
        AppHarness.idleUntil(() -> "下载出错:Ad Game".equals(title(id)));
        assertEquals(Arrays.asList(7), messages);
    }

    @Test
    public void anAppInstalledAlreadyIsActivatedInsteadOfDownloaded() throws Exception {
        StubServers.startAdServer();
        // With the package installed and apps_url giving it the same URL stem as the ad's
        // download, nothing is downloaded and no notification id is used. Instead NoteActivity
        // opens with pkg, and the report stored under the package name plus "active" is requested.
        AppHarness.installApp("com.example.adgame");
        AppPrefs.putValues(app, "apps_url", Collections.singletonMap("com.example.adgame", "http://localhost:18080/files/adgame"));
        AppPrefs.putValues(app, "apps_report", Collections.singletonMap("com.example.adgameactive", "[\"http://localhost:18080/report/active?ad=old\"]"));
        List<Integer> messages = new ArrayList<>();
        int id = DownloadService.nextNotificationId;
        Robolectric.buildService(DownloadService.class, downloadIntent("adgame.apk", messages)).create().startCommand(0, 1);
        AppHarness.idleUntil(() -> messages.contains(7));
        assertEquals(id, DownloadService.nextNotificationId);
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("com.example.adgame", note.getStringExtra("pkg"));
        AppHarness.idleUntil(() -> StubServers.requests.contains("/report/active?ad=old"));
    }

    @Test
    public void anApkDownloadedBeforeIsOfferedAgain() throws Exception {
        // An existing file recorded in apps_local for a package whose apps_url matches the ad's
        // download makes the service offer that file again, replying with what 4 and using no
        // notification id.
        File apk = new File(app.getCacheDir(), "adgame_utt.apk");
        apk.createNewFile();
        AppPrefs.putValues(app, "apps_url", Collections.singletonMap("com.example.adgame", "http://localhost:18080/files/adgame"));
        AppPrefs.putValues(app, "apps_local", Collections.singletonMap("com.example.adgame", apk.getPath()));
        List<Integer> messages = new ArrayList<>();
        int id = DownloadService.nextNotificationId;
        Robolectric.buildService(DownloadService.class, downloadIntent("adgame.apk", messages)).create().startCommand(0, 1);
        AppHarness.idleUntil(() -> messages.contains(4));
        assertEquals(id, DownloadService.nextNotificationId);
    }

    @Test
    public void onlyUttApksOlderThanADayAreCleanedUp() throws Exception {
        File dir = new File(app.getCacheDir(), "high");
        dir.mkdirs();
        File old = new File(dir, "old_utt.apk");
        File recent = new File(dir, "recent_utt.apk");
        File other = new File(dir, "other.apk");
        for (File f : new File[]{old, recent, other}) {
            f.createNewFile();
        }
        // Ages two files to a day plus a minute: only old, which has the _utt.apk suffix, must be
        // deleted; recent is too new and other lacks the suffix.
        old.setLastModified(System.currentTimeMillis() - 86400000L - 60000);
        other.setLastModified(System.currentTimeMillis() - 86400000L - 60000);
        new DownloadTask(app, "", "", "", 0, null, null).cleanOldFiles(dir);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
    }

    @Test
    public void theInstalledDownloadIsNotifiedAndItsNotificationOpensTheApp() throws Exception {
        StubServers.startAdServer();
        List<Integer> messages = new ArrayList<>();
        int id = DownloadService.nextNotificationId;
        Robolectric.buildService(DownloadService.class, downloadIntent("adgame.apk", messages)).create().startCommand(0, 1);
        AppHarness.idleUntil(() -> "下载完成:Ad Game".equals(title(id)));

        // After the download has finished, a PACKAGE_ADDED broadcast for the package must retitle
        // the same notification with "安装完成" and request the install report URL.
        AppHarness.installApp("com.example.adgame");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adgame")));
        AppHarness.idleUntil(() -> "安装完成:Ad Game".equals(title(id)));
        AppHarness.idleUntil(() -> StubServers.requests.contains("/report/install?ad=t"));

        // A package known only from prefs: apps_note holds its notification id as a string and
        // apps_name its display name. Incrementing the counter keeps that id from being reused,
        // and the notification's content intent must carry pkg.
        int other = DownloadService.nextNotificationId++;
        AppPrefs.putValues(app, "apps_note", Collections.singletonMap("com.example.other", other + ""));
        AppPrefs.putValues(app, "apps_name", Collections.singletonMap("com.example.other", "Other"));
        AppHarness.installApp("com.example.other");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        AppHarness.idleUntil(() -> "安装完成:Other".equals(title(other)));
        assertEquals("com.example.other", shadowOf(notifications.getNotification(other).contentIntent).getSavedIntent().getStringExtra("pkg"));

        // Opening the first notification's saved intent launches NoteActivity, which must start
        // the installed package and finish.
        Intent open = shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        assertEquals("com.example.adgame", shadowOf(note).getNextStartedActivity().getPackage());
        assertTrue(note.isFinishing());
    }
}
