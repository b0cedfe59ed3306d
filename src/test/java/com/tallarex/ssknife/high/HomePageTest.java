/*
 * Drives the home screen FirstActivity under Robolectric. Tool buttons show art according to
 * whether the tool's package is installed, and a tap on a missing tool opens an install dialog.
 * That dialog's buttons lead to a store page chosen by locale and by whether a market app
 * resolves. The root area shows either the ad banner from StubServers or, without it, the mini
 * program and about links. Every test except the banner one builds the activity through open().
 */
package com.tallarex.ssknife.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallarex.ssknife.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Stopping the ad server keeps a server left running by another test from adding a banner;
     * setup() takes the activity through create, start and resume.
     */
    private FirstActivity open() {
        StubServers.stopAdServer();
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    @Test
    public void anInstalledToolShowsItsArtAndATapOpensIt() {
        // Installed before the activity is built, so the setup already sees the ruler package when
        // it picks the button art.
        AppHarness.installApp("com.tallarex.ssknife.ruler");
        FirstActivity home = open();
        assertEquals(R.drawable.zc_icon_down, shadowOf(home.findViewById(R.id.rulerbtn).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tool_missing, shadowOf(home.findViewById(R.id.torchbtn).getBackground()).getCreatedFromResId());

        // The tap lands on the layout around the button. It must start the ruler package's
        // SplashActivity2 by explicit component and finish the home screen.
        home.findViewById(R.id.rulerlayout).performClick();
        Intent tool = shadowOf(home).getNextStartedActivity();
        assertEquals("com.tallarex.ssknife.ruler", tool.getComponent().getPackageName());
        assertEquals("com.tallarex.ssknife.SplashActivity2", tool.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Builds a new home screen per call, taps the compass tool (not installed here) and presses
     * one button of the CustomDialog. The dialog closes either way. The result is the activity the
     * press started, or null when it started none.
     */
    private Intent pressInstallDialogButton(int button) {
        FirstActivity home = open();
        home.findViewById(R.id.compasslayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideChinaTheInstallDialogOpensThePlayPages() {
        assertEquals("https://play.google.com/store/apps/details?id=com.tallarex.ssknife.compass",
                pressInstallDialogButton(R.id.dialog_positive).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.tallarex.ssknife.all",
                pressInstallDialogButton(R.id.dialog_negative).getDataString());
        assertNull(pressInstallDialogButton(R.id.dialog_neutral));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void inChinaTheInstallDialogOpensTheMarketWhenOneIsInstalled() {
        // No app answers the market intent yet, so in zh-TW the positive button starts nothing
        // instead of falling back to the Play page.
        assertNull(pressInstallDialogButton(R.id.dialog_positive));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Details";
        for (String pkg : new String[]{"com.tallarex.ssknife.compass", "com.tallarex.android.knife.free"}) {
            // Robolectric resolves an intent only when it matches the registered one, so both
            // intents the dialog can send are built with the same HomePage.buildMarketIntent call.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(HomePage.buildMarketIntent(null, pkg), market);
        }
        assertEquals("market://details?id=com.tallarex.ssknife.compass",
                pressInstallDialogButton(R.id.dialog_positive).getDataString());
        assertEquals("market://details?id=com.tallarex.android.knife.free",
                pressInstallDialogButton(R.id.dialog_negative).getDataString());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void otherChineseLocalesGetThePlayPage() {
        // zh-HK gets the Play page without any market registered, while zh-TW got nothing, so the
        // choice depends on the region and not the language alone.
        assertEquals("https://play.google.com/store/apps/details?id=com.tallarex.ssknife.compass",
                pressInstallDialogButton(R.id.dialog_positive).getDataString());
    }

    @Test
    public void withoutAnAdATapOpensTheMiniProgramAndTheAboutIconTheAboutScreen() {
        FirstActivity home = open();
        RelativeLayout root = home.findViewById(R.id.relativeLayout1);
        // Waits until the root's last child is an ImageView, the icon tapped at the end, before
        // any tap is made.
        AppHarness.idleUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof ImageView);

        // Without WeChat a tap on the root only shows a toast. After installWechat the same tap
        // logs the wechatInstalled2 event through the StatsAgent stub, whose lines start with
        // "event " and the event id.
        root.performClick();
        AppHarness.idleUntil(() -> "请安装微信".equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.installWechat();
        root.performClick();
        assertTrue(ShadowLog.getLogsForTag("StatsAgent").stream().anyMatch(l -> l.msg.startsWith("event wechatInstalled2")));

        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(TallarexAbout.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHomeAdIsABannerWhoseCloseButtonClosesIt() throws Exception {
        // Started directly instead of through open(), which would stop it; the activity then
        // fetches its ad from the stub server.
        StubServers.startAdServer();
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        RelativeLayout root = home.findViewById(R.id.relativeLayout1);
        // With the banner in place the root holds four children and the banner sits at index 2.
        // Its view with id 111 carries the ad's name from the server's data.
        AppHarness.idleUntil(() -> root.getChildCount() == 4);
        RelativeLayout banner = (RelativeLayout) root.getChildAt(2);
        assertEquals("Ruler Pro", ((TextView) banner.findViewById(111)).getText().toString());
        banner.getChildAt(banner.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner.getParent());
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void theAboutButtonShowsItsPressedArtAndOpensTheAboutScreen() {
        FirstActivity home = open();
        View about = home.findViewById(R.id.uiabout);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at (5, 5) swaps in the pressed art btn_about_s, and ACTION_UP restores
        // btn_about_n. A View posts its click on ACTION_UP, so the main looper must be idled
        // before the about screen has started.
        about.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.btn_about_s, shadowOf(about.getBackground()).getCreatedFromResId());
        about.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_about_n, shadowOf(about.getBackground()).getCreatedFromResId());
        assertEquals(TallarexAbout.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFinishes() {
        FirstActivity home = open();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}
