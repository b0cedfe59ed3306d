/*
 * Covers the splash when the ad server does supply an ad. The @Before step starts the server,
 * presets termsShown and grants permissions so the activity goes straight to loading the ad. It
 * then polls the splash layout until its first Button shows a label ending in "秒跳过", and keeps
 * that Button in skip. Each test then acts on that button, on the looper clock or on the ad view
 * around the button, and checks the hand-off to FirstActivity.
 */
package com.tallarex.ssknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.tallarex.ssknife.ad.service.DownloadService;
import com.tallarex.ssknife.high.FirstActivity;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private SplashActivity2 splash;
    private Button skip;

    @Before
    public void showTheSplashAd() throws Exception {
        StubServers.startAdServer();
        MyApplicatioin.getHelper().setTermsShown(true);
        AppHarness.grantPermissions();
        splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // The assignment inside the lambda keeps the button it found for the tests; the label
        // check means the countdown has begun, not just that a button exists.
        AppHarness.idleUntil(() -> (skip = AppHarness.findButton(splash.findViewById(R.id.cl_splash))) != null
                && skip.getText().toString().endsWith("秒跳过"));
    }

    @Test
    public void theSkipButtonOpensFirstActivity() {
        skip.performClick();
        // The finish happens asynchronously after the click, so it is awaited before the started
        // activity is read.
        AppHarness.idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isForeground", false));
    }

    @Test
    public void theSkipCountdownEndsInFirstActivity() {
        // Six seconds of looper time outlast the ad's skip countdown, which must then open
        // FirstActivity and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aClickOnTheDownloadAdStartsTheDownloadAndLeaves() {
        // Baseline for the click-tracking URL, because the server's request log is shared across
        // the run.
        int clicks = Collections.frequency(StubServers.requests, "/track/click?ad=splash");
        ((View) skip.getParent()).performClick();
        // The skip button's parent is the ad view. Clicking it can start more than one service, so
        // the loop takes started services in order until DownloadService turns up, and then checks
        // its key extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DownloadService.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("ok", service.getStringExtra("key"));
        // Leaving the splash and sending the click-tracking request both happen asynchronously, so
        // each is awaited on its own.
        AppHarness.idleUntil(splash::isFinishing);
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        AppHarness.idleUntil(() -> Collections.frequency(StubServers.requests, "/track/click?ad=splash") > clicks);
    }
}
