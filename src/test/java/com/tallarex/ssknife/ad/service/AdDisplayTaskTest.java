/*
 * Tests AdDisplayTask on its own, without a network request for ads. Each ad is built from the
 * BASE JSON with a few fields overridden. It is chosen with selectAd, laid out with showAd and
 * then clicked, touched or left to run on the looper clock. The AdRequestHandler is real, but its
 * listener only records status codes, so statuses is the log the assertions compare. Clicks set
 * splashOnResume in the shared MyApplicatioin helper, so the tests clear it by hand between steps.
 */
package com.tallarex.ssknife.ad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallarex.ssknife.AppHarness;
import com.tallarex.ssknife.ad.data.AdInfo;
import com.tallarex.ssknife.ad.data.AdResponse;
import com.tallarex.ssknife.ad.data.AdResult;
import com.tallarex.ssknife.ad.util.DisplayUtil;
import com.tallarex.ssknife.high.MyApplicatioin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayTaskTest {
    /**
     * A complete AdInfo in lenient JSON. The tests vary a few fields: pictureUrl picks what a
     * click does ('deeplink', 'web', 'miniprogram', 'download'), packageName the kind of content
     * ('text', 'html', 'hybrid'), and downloadUrl the placement ('banner', 'insert_screen').
     */
    private static final String BASE = "{adId:'', imageUrl:'Title', deeplink:'Text', description:'', brand:'',"
            + " landingUrl:'', schemeUrl:'', packageName:'text', downloadUrl:'banner', pictureUrl:'web',"
            + " source:'StubNetwork', duration:2, score:0, tracks:[], images:[], clickUrls:[],"
            + " impressionUrls:[], closeUrls:[], downloadUrls:[]}";

    private Activity activity;
    private RelativeLayout parent;
    private final List<Integer> statuses = new ArrayList<>();
    private AdRequestHandler handler;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        handler = new AdRequestHandler(activity, parent, "1", "test", (status, isBanner) -> statuses.add(status));
    }

    /**
     * Parses BASE, adds or replaces each top-level field given in fields, and lets Gson map the
     * merged object; the single quotes and bare keys parse because JsonParser.parseString reads
     * leniently.
     */
    static AdInfo ad(String fields) {
        JsonObject json = JsonParser.parseString(BASE).getAsJsonObject();
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return new Gson().fromJson(json, AdInfo.class);
    }

    /** Lays the ad out as AdRequestHandler has it done, synchronously. */
    private AdDisplayTask show(AdInfo ad) {
        // showAd is given selectAd's choice directly, and idle runs whatever it posts to the main
        // looper, so the container is laid out by the time show returns.
        AdDisplayTask task = new AdDisplayTask(activity, parent, Arrays.asList(ad), true, false, handler);
        task.showAd(task.selectAd());
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void aClickActsByTheAdsAction() {
        // A deeplink ad takes its URI from description; the click must start an intent with that
        // data and CATEGORY_BROWSABLE, and must set splashOnResume.
        show(ad("{pictureUrl:'deeplink', description:'geo:0,0?q=tools'}")).adContainer.performClick();
        Intent deeplink = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo:0,0?q=tools", deeplink.getDataString());
        assertTrue(deeplink.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(MyApplicatioin.getHelper().isSplashOnResume());

        MyApplicatioin.getHelper().setSplashOnResume(false);
        // A web ad opens brand as the landing URL; the extra idle is needed because the activity
        // start is posted rather than made during the click.
        show(ad("{pictureUrl:'web', brand:'http://localhost:18080/landing'}")).adContainer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:18080/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MyApplicatioin.getHelper().isSplashOnResume());

        MyApplicatioin.getHelper().setSplashOnResume(false);
        // Two miniprogram ads, one with a path after '&&' and one without, are clicked once
        // installWechat has run. Neither starts an activity, yet each sets splashOnResume. The
        // four ads shown and clicked in this test leave four 10, 11 pairs.
        AppHarness.installWechat();
        show(ad("{pictureUrl:'miniprogram', brand:'gh_tools&&pages/index'}")).adContainer.performClick();
        show(ad("{pictureUrl:'miniprogram', brand:'gh_tools'}")).adContainer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplicatioin.getHelper().isSplashOnResume());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(10, 11, 10, 11, 10, 11, 10, 11), statuses);
    }

    @Test
    public void aType3OneMobClickResolvesItsClickIdThenDownloads() throws Exception {
        StubServers.startAdServer();
        // Type 3 from this source with a download action. brand points at click.json on the
        // server, and the assertions show that its reply supplies clickid click-42 and the APK
        // URL. SZST_DX and SZST_UY in the URLs are replaced by the touch position.
        AdDisplayTask task = show(ad("{source:'OneMob', type:3, fullScreen:true, pictureUrl:'download',"
                + " brand:'http://localhost:18080/files/click.json', tracks:['http://localhost:18080/track/click?x=SZST_DX'],"
                + " clickUrls:['http://localhost:18080/report/start?x=SZST_DX&y=SZST_UY']}"));
        long now = SystemClock.uptimeMillis();
        // A real DOWN/UP pair at (12, 34) instead of performClick gives the task coordinates to
        // put in: x=SZST_DX&y=SZST_UY becomes x=12.0&y=34.0, and &clickid=click-42 is added.
        task.adContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 34, 0));
        task.adContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 12, 34, 0));
        // The click.json fetch runs off the main thread, so the service start is awaited before
        // its ad_domain extra is read.
        AppHarness.idleUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        AdResponse response = (AdResponse) shadowOf(activity).getNextStartedService().getSerializableExtra("ad_domain");
        assertEquals(Arrays.asList("http://localhost:18080/report/start?x=12.0&y=34.0&clickid=click-42"), response.getStartReportUrls());
        assertEquals("http://localhost:18080/files/adgame.apk", response.getDownloadUrl());
        assertEquals(Arrays.asList(10, 11), statuses);
        assertFalse(StubServers.requests.contains("/track/click?x=12.0"));
    }

    @Test
    public void anHtmlAdShowsInAWebViewThatReportsItsLinks() {
        // packageName 'html' puts a WebView first in the container: an adId that is a URL is
        // loaded with loadUrl, while markup goes through loadDataWithBaseURL.
        WebView page = (WebView) show(ad("{packageName:'html', adId:'http://localhost:18080/page'}")).adContainer.getChildAt(0);
        assertEquals("http://localhost:18080/page", shadowOf(page).getLastLoadedUrl());
        WebView html = (WebView) show(ad("{packageName:'html', adId:'<a href=x>Tools</a>'}")).adContainer.getChildAt(0);
        assertEquals("<a href=x>Tools</a>", shadowOf(html).getLastLoadDataWithBaseURL().data);

        // Two onPageFinished calls and one link together give a single 10, 11 pair;
        // shouldOverrideUrlLoading must return true and open the link as an activity, not inside
        // the WebView.
        WebViewClient client = shadowOf(html).getWebViewClient();
        client.onPageFinished(html, "about:blank");
        client.onPageFinished(html, "about:blank");
        assertTrue(client.shouldOverrideUrlLoading(html, "http://localhost:18080/landing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(10, 11), statuses);
        assertEquals("http://localhost:18080/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDownloadStartsOnceUntilItIsReset() {
        // A second click while the download is under way starts no new service; only after
        // resetDownloading does a third click start DownloadService again.
        AdDisplayTask task = show(ad("{pictureUrl:'download', brand:'http://localhost:18080/files/adgame.apk', iconUrl:'a_utt.apk'}"));
        task.adContainer.performClick();
        task.adContainer.performClick();
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedService());
        task.resetDownloading();
        task.adContainer.performClick();
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theImagePingsGoOnlyWhileTheAdIsShown() throws Exception {
        StubServers.startAdServer();
        // Both ads carry an image ping URL. hidden's container is detached before three seconds of
        // looper time pass, so only shown pings. Clicking shown's last child, followed by the
        // sleep, must add no second ping.
        AdDisplayTask shown = show(ad("{images:['http://localhost:18080/track/show?ad=shown']}"));
        AdDisplayTask hidden = show(ad("{images:['http://localhost:18080/track/show?ad=hidden']}"));
        parent.removeView(hidden.adContainer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHarness.idleUntil(() -> StubServers.requests.contains("/track/show?ad=shown"));
        shown.adContainer.getChildAt(shown.adContainer.getChildCount() - 1).performClick();
        Thread.sleep(300);
        assertFalse(StubServers.requests.contains("/track/show?ad=hidden"));
        assertEquals(1, Collections.frequency(StubServers.requests, "/track/show?ad=shown"));
    }

    @Test
    public void selectAdSkipsAdsWithNothingToShow() {
        // selectAd passes over ads that have nothing to show (empty imageUrl and deeplink), so
        // hybrid is picked and its AdResult holds an empty imageUrl. When nothing is usable,
        // selectAd returns null and showAd(null) reports only status 4.
        AdInfo empty = ad("{packageName:'other', imageUrl:'', deeplink:''}");
        AdInfo untitled = ad("{packageName:'text', imageUrl:'', deeplink:''}");
        AdInfo hybrid = ad("{packageName:'hybrid', adId:'http://img', duration:1}");
        AdDisplayTask task = new AdDisplayTask(activity, parent, Arrays.asList(empty, untitled, hybrid), true, false, handler);
        AdResult result = task.selectAd();
        assertSame(hybrid, task.currentAd);
        assertEquals("", result.imageUrl);

        task = new AdDisplayTask(activity, parent, Arrays.asList(empty, untitled), true, false, handler);
        assertNull(task.selectAd());
        task.showAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(4), statuses);
    }

    @Test
    public void bannerAndInsertSizesFollowTheWindowAndTheScore() {
        // A fresh parent receives these ads. A banner is the window's width and window times score
        // high, with window/4 used at score 0.6. An insert is 0.875 of the window wide, score
        // times its width high, and centred. With a 320 px window: 320×80, then 80 high, then
        // 280×140.
        parent = new RelativeLayout(activity);
        int window = (int) DisplayUtil.getWindowWidth(activity);
        RelativeLayout.LayoutParams banner = (RelativeLayout.LayoutParams) show(ad("{score:0.25}")).adContainer.getLayoutParams();
        assertEquals(window, banner.width);
        assertEquals((int) (window * 0.25f), banner.height);
        banner = (RelativeLayout.LayoutParams) show(ad("{score:0.6}")).adContainer.getLayoutParams();
        assertEquals(window / 4, banner.height);

        RelativeLayout.LayoutParams insert = (RelativeLayout.LayoutParams) show(ad("{downloadUrl:'insert_screen', score:0.5}")).adContainer.getLayoutParams();
        assertEquals((int) (window * 0.875f), insert.width);
        assertEquals((int) (insert.width * 0.5), insert.height);
        assertEquals(RelativeLayout.TRUE, insert.getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }
}
