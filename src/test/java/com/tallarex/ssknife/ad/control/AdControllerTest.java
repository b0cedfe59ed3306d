/*
 * Checks that AdController follows pause, resume and cancel against the ad server. A controller
 * paused before start must send no request, resume must send it and report a shown ad as status
 * 10, and cancel must remove the ad and stop any further reports. The listener only collects
 * status codes into statuses. The /ads?key= count is taken as a baseline because the server's
 * request log is shared.
 */
package com.tallarex.ssknife.ad.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.tallarex.ssknife.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    @Test
    public void aPausedSlotRequestsOnResumeAndACancelledOneReportsNothingMore() throws Exception {
        StubServers.startAdServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        List<Integer> statuses = new ArrayList<>();
        AdController controller = new AdController(activity, container, "1", "", (status, isBanner) -> statuses.add(status));
        int requests = Collections.frequency(StubServers.requests, "/ads?key=");

        // Pausing before start: the sleep and idle give any request time to arrive, and the
        // unchanged count shows none was sent.
        controller.pause();
        controller.start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, Collections.frequency(StubServers.requests, "/ads?key="));
        // Only resume releases the request; status 10 is awaited as the sign that the ad was
        // shown.
        controller.resume();
        AppHarness.idleUntil(() -> statuses.contains(10));

        // The ad view is kept before cancel, because cancel must empty the container; a click on
        // the detached view must then add no status and start no activity.
        View ad = container.getChildAt(0);
        controller.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
        ad.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(10), statuses);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
