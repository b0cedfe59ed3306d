package com.tallarex.ssknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.tallarex.ssknife.ad.view.TermsDialog;
import com.tallarex.ssknife.high.MyApplicatioin;
import com.tallarex.ssknife.high.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    @Test
    public void firstLaunchShowsTermsAndAgreeChecksPermissionsThenLaterLaunchesSkipIt() {
        ActivityController<SplashActivity2> first = Robolectric.buildActivity(SplashActivity2.class).setup();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TermsDialog);
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.terms_agree).performClick();
        assertFalse(terms.isShowing());
        assertTrue(MyApplicatioin.getHelper().isTermsShown());
        assertEquals(1001, shadowOf(first.get()).getLastRequestedPermission().requestCode);

        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity2.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineFinishesTheSplash() {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.terms_decline).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }
}
