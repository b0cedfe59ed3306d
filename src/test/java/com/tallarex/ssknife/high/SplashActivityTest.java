/*
 * Tests the three ways out of SplashActivity: the countdown running down, a tap on the countdown
 * label, and a tap on the screen. The screen tap leaves for FirstActivity only when WeChat is
 * installed.
 */
package com.tallarex.ssknife.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.tallarex.ssknife.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void theCountdownEndsInFirstActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds in, the label still counts down with the 跳过( prefix. Four more seconds, six
        // in all, bound how long the countdown may last before FirstActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) splash.findViewById(R.id.tv_countdown)).getText().toString().startsWith("跳过("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTapOnTheCountdownSkips() {
        // No idling is needed; FirstActivity has started as soon as performClick returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.tv_countdown).performClick();
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTapOnTheScreenOpensTheMiniProgramOnlyWithWechat() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without WeChat the tap gives only a toast, and the splash stays open with no activity
        // started. After installWechat the same tap goes on to FirstActivity.
        splash.findViewById(R.id.cl_splash).performClick();
        AppHarness.idleUntil(() -> "请安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        AppHarness.installWechat();
        splash.findViewById(R.id.cl_splash).performClick();
        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
