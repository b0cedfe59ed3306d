/*
 * Drives SplashActivity2 under Robolectric through the terms dialog, the runtime-permission
 * result, the ad request and the countdown that hands over to FirstActivity. Each test builds a
 * fresh activity with ActivityController.setup(). Flags in the shared MyApplicatioin helper
 * (termsShown, splashOnResume) are set before setup, because what the activity shows at launch
 * depends on them. Work that finishes off the main thread is awaited with AppHarness.idleUntil.
 * launchWithoutAd stops the StubServers ad server so the ad fails and the text countdown takes
 * over, while grantsGoOnToTheAdAndTheUpdateCheck watches the /ads request log instead.
 */
package com.tallarex.ssknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tallarex.ssknife.ad.view.TermsDialog;
import com.tallarex.ssknife.high.FirstActivity;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.R;
import com.tallarex.ssknife.high.UpdateDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    @Test
    public void firstLaunchShowsTermsAndAgreeChecksPermissionsThenLaterLaunchesSkipIt() {
        // With termsShown not yet set, setup() alone is expected to put up the TermsDialog;
        // getLatestDialog reads it from Robolectric's record of shown dialogs.
        ActivityController<SplashActivity2> first = Robolectric.buildActivity(SplashActivity2.class).setup();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TermsDialog);
        assertTrue(terms.isShowing());

        // Agreeing must dismiss the dialog, store termsShown in the helper and request permissions
        // with code 1001, the same code the later tests pass back into onRequestPermissionsResult
        // by hand.
        terms.findViewById(R.id.terms_agree).performClick();
        assertFalse(terms.isShowing());
        assertTrue(MyApplicatioin.getHelper().isTermsShown());
        assertEquals(1001, shadowOf(first.get()).getLastRequestedPermission().requestCode);

        // reset empties the dialog record, so a null afterwards shows that the second launch,
        // which now sees termsShown, opened no dialog at all.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity2.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineFinishesTheSplash() {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Declining must finish the splash without ever reaching the permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.terms_decline).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void aDenialExplainsAndFinishesAfterASecond() {
        // termsShown skips the dialog so the activity goes straight to the permission step, whose
        // result is then delivered directly with code 1001.
        MyApplicatioin.getHelper().setTermsShown(true);
        final SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        splash.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial toasts no_permission_info at once but finishes only later: isFinishing is still
        // false here, and idleUntil waits, up to its 15 s limit, for the delayed finish.
        assertEquals(splash.getString(R.string.no_permission_info), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        AppHarness.idleUntil(splash::isFinishing);
    }

    @Test
    public void grantsGoOnToTheAdAndTheUpdateCheck() throws Exception {
        // The server must be up before launch so the ad request can reach it; requests is a
        // baseline because StubServers.requests is one shared log that may already hold
        // /ads?key=high_ut1 entries.
        StubServers.startAdServer();
        MyApplicatioin.getHelper().setTermsShown(true);
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        int requests = Collections.frequency(StubServers.requests, "/ads?key=high_ut1");
        // Grants are put into the shadow application before the callback, so the permission checks
        // the activity makes afterwards pass.
        AppHarness.grantPermissions();
        splash.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant is expected to start UpdateDownloadService synchronously, while the ad request
        // for key high_ut1 arrives later from another thread and is therefore awaited as a rise
        // over the baseline.
        assertEquals(UpdateDownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AppHarness.idleUntil(() -> Collections.frequency(StubServers.requests, "/ads?key=high_ut1") > requests);
    }

    /** With no ad server, the ad fails and the splash counts down to FirstActivity. */
    private SplashActivity2 launchWithoutAd() {
        // Stopping the server makes the ad load fail; permissions are granted before setup so no
        // permission request comes in between.
        StubServers.stopAdServer();
        MyApplicatioin.getHelper().setTermsShown(true);
        AppHarness.grantPermissions();
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        final TextView countdown = splash.findViewById(R.id.tv_countdown);
        // Waits until the countdown view shows text beginning "跳过(", which appears only once the
        // failed ad has given way to the countdown.
        AppHarness.idleUntil(() -> countdown.getText().toString().startsWith("跳过("));
        return splash;
    }

    @Test
    public void withoutAnAdTheCountdownEndsInFirstActivity() {
        SplashActivity2 splash = launchWithoutAd();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_countdown).getVisibility());
        // idleFor moves the paused main looper's clock six seconds ahead, past the end of the
        // countdown; the next activity must be FirstActivity with isForeground true, and the
        // splash must finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isForeground", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTapOnTheCountdownSkipsAtOnce() {
        SplashActivity2 splash = launchWithoutAd();
        // A click on the countdown must start FirstActivity and finish the splash at once, with no
        // looper time passing.
        splash.findViewById(R.id.tv_countdown).performClick();
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTapOnTheScreenOpensTheMiniProgramOnlyWithWechat() {
        SplashActivity2 splash = launchWithoutAd();
        // Without the package that installWechat adds, a tap on the layout only toasts "请安装微信",
        // which is awaited because it may be posted from another thread, and nothing starts. After
        // installWechat the same tap must start FirstActivity and finish the splash.
        splash.findViewById(R.id.cl_splash).performClick();
        AppHarness.idleUntil(() -> "请安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        AppHarness.installWechat();
        splash.findViewById(R.id.cl_splash).performClick();
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theSplashOnResumeFlagGoesStraightToFirstActivityAndDestroyClearsIt() {
        // With splashOnResume set, setup() must forward straight to FirstActivity and finish;
        // tearing the activity down through destroy must then clear the flag.
        MyApplicatioin.getHelper().setTermsShown(true);
        MyApplicatioin.getHelper().setSplashOnResume(true);
        ActivityController<SplashActivity2> controller = Robolectric.buildActivity(SplashActivity2.class).setup();
        assertEquals(FirstActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(MyApplicatioin.getHelper().isSplashOnResume());
    }
}
