/*
 * Checks how AdManager asks the user for ad consent and announces the answer, under Robolectric.
 * Each test starts from a fresh process state, and the test object registers itself on the event
 * bus, so every AdConsentEvent the manager posts lands in a list that the assertions read. The
 * first test must go through answer, repeat, reset and ask again in that order, because each step
 * depends on the consent state the previous step left behind.
 */
package com.galrono.pixgram.service.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.event.AdConsentEvent;
import com.galrono.pixgram.font.EventBusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The ad consent question: asked once, asked again after a reset, never while ads are off. */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    /**
     * Filled by onEvent in delivery order. Each test gets a new instance, so counts never carry
     * over from one test to the next.
     */
    private final List<AdConsentEvent> events = new ArrayList<>();

    public void onEvent(AdConsentEvent event) {
        events.add(event);
    }

    @Before
    public void freshProcess() throws Exception {
        AppTestSupport.freshProcessState();
        // Without this registration onEvent never runs, and every event count would stay at zero.
        EventBusUtils.register(this);
    }

    @After
    public void releaseServices() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Test
    public void consentIsAskedOnceAndAgainAfterReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = PGApp.getService();
        ads.requestConsent(activity, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click left on the main looper, so the stored answer and its event
        // exist before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.isConsentKnown());
        assertEquals(1, events.size());
        assertFalse(events.get(0).isConsented());

        // Clears the last recorded dialog, so a null result below proves that the second request
        // showed no new one.
        ShadowAlertDialog.reset();
        ads.requestConsent(activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored refusal is announced again without asking: two events in total, but only one
        // dialog.
        assertEquals(2, events.size());

        AdManager.resetConsentInfo(activity);
        assertFalse(ads.isConsentKnown());
        // This request passes false, yet the dialog still shows, because the reset left consent
        // unknown.
        ads.requestConsent(activity, false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void noConsentQuestionWhileAdsAreOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PGApp.getService().setAdsEnabled(false);
        PGApp.getService().requestConsent(activity, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
