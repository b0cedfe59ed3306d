/*
 * Checks that MyApplicatioin finishes every activity registered with addActivity and keeps no
 * destroyed one strongly reachable.
 */
package com.tallarex.ssknife.high;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class MyApplicatioinTest {

    /**
     * Kept in its own method so that neither the controller nor the activity stays referenced from
     * the test's frame; only the weak reference leaves it.
     */
    private static WeakReference<Activity> addAndDestroy(MyApplicatioin app) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        app.addActivity(controller.get());
        return new WeakReference<>(controller.destroy().get());
    }

    @Test
    public void finishAllActivitiesFinishesTheAddedOnesAndKeepsNoDestroyedOne() throws Exception {
        MyApplicatioin app = (MyApplicatioin) RuntimeEnvironment.getApplication();
        Activity open = Robolectric.buildActivity(Activity.class).setup().get();
        app.addActivity(open);
        WeakReference<Activity> destroyed = addAndDestroy(app);
        // Up to 50 collections 20 ms apart, about one second, give the collector time. A non-null
        // result afterwards means something still holds the destroyed activity strongly.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
        app.finishAllActivities();
        assertTrue(open.isFinishing());
    }
}
