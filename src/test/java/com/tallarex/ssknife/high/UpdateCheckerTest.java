/*
 * Runs the update check against the HTTPS stub update server in three ways. From the splash, a
 * found update leads to a download service and an install notification. It also runs from the
 * about screen's button and as the automatic check. StubServers.requests is shared by every test
 * in the run and only grows, so the counting tests compare against a baseline taken first.
 */
package com.tallarex.ssknife.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.tallarex.ssknife.AppHarness;
import com.tallarex.ssknife.SplashActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The server start returns early once the server runs, so it keeps serving across tests.
     * Storage is mounted here, and a test that needs otherwise changes it.
     */
    @Before
    public void startTheUpdateServer() throws Exception {
        StubServers.startUpdateServer();
        AppHarness.grantPermissions();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Counts only update-check requests, not file downloads.
     */
    private int checks() {
        return (int) StubServers.requests.stream().filter(r -> r.startsWith("/api_update/index")).count();
    }

    @Test
    public void theSplashFindsTheUpdateAndItsDownloadIsOfferedForInstall() throws Exception {
        MyApplicatioin.getHelper().setTermsShown(true);
        Robolectric.buildActivity(SplashActivity2.class).setup();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the des field that the server copies from update.json.
        assertEquals("Version 2.0: a steadier height reading.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other service starts can come first, so starts without extras are skipped until the
        // download request, which carries the file URL as sWebPage.
        while (start.getExtras() == null) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("https://updates.example/files/adgame.apk", start.getStringExtra("sWebPage"));
        // Robolectric only records started services, so the service is built by hand from that
        // intent; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(UpdateDownloadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 65600 to carry a contentIntent. That intent's saved intent must
        // open the file with the APK MIME type.
        AppHarness.idleUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(65600);
            return n != null && n.contentIntent != null;
        });
        Intent install = shadowOf(shadowOf(notifications).getNotification(65600).contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theManualCheckSaysNewestAndSetsTheLabelBack() throws Exception {
        app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // With the installed versionCode set to 2, this check must end in the already-newest toast
        // instead of an update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        Button update = about.findViewById(R.id.update_button);
        update.performClick();
        // The label switches to update_checking as soon as the tap returns and goes back to update
        // after the reply.
        assertEquals(about.getString(R.string.update_checking), update.getText().toString());
        AppHarness.idleUntil(() -> about.getString(R.string.tallarex_current_newest).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(about.getString(R.string.update), update.getText().toString());
    }

    @Test
    public void theManualCheckSaysWhenStorageOrNetworkIsMissing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        about.findViewById(R.id.update_button).performClick();
        AppHarness.idleUntil(() -> about.getString(R.string.tallarex_update_Err_Update).equals(ShadowToast.getTextOfLatestToast()));

        // Storage is still removed for this second tap, yet the missing network gives Err_Knife,
        // not Err_Update. The label is read through the static TallarexAbout.updateButton.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        about.findViewById(R.id.update_button).performClick();
        AppHarness.idleUntil(() -> about.getString(R.string.tallarex_update_Err_Knife).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(about.getString(R.string.update), TallarexAbout.updateButton.getText().toString());
    }

    @Test
    public void theAutomaticCheckRunsOnceADay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int before = checks();
        // The first check pings the server, and a second one right after must not; the one-second
        // sleep gives a stray request time to show.
        new UpdateChecker(activity, "Height", "SwissArmyKnife", false).checkForUpdate();
        AppHarness.idleUntil(() -> checks() == before + 1);
        new UpdateChecker(activity, "Height", "SwissArmyKnife", false).checkForUpdate();
        Thread.sleep(1000);
        assertEquals(before + 1, checks());
        // Moving lastUpdateTime in the activity's own preferences back by a day (86400000 ms) plus
        // one second makes the next check due again.
        activity.getPreferences(0).edit().putLong("lastUpdateTime", System.currentTimeMillis() - 86400000L - 1000).commit();
        new UpdateChecker(activity, "Height", "SwissArmyKnife", false).checkForUpdate();
        AppHarness.idleUntil(() -> checks() == before + 2);
    }

    @Test
    public void noDialogWhileTheUpdateDownloads() throws Exception {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UpdateDownloadService.class);
        // Reporting UpdateDownloadService as running still lets the check reach the server, but
        // its reply must then open no dialog.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        int before = checks();
        about.findViewById(R.id.update_button).performClick();
        AppHarness.idleUntil(() -> checks() == before + 1);
        // The sleep gives the reply time to arrive before the last idle and the look for a dialog.
        Thread.sleep(500);
        AppHarness.idleUntil(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }
}
