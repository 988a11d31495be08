/*
 * Walks the app's start path under Robolectric. Each activity is built and set up, and follow
 * reads the intent it started and builds the next one from that intent, as the system would. On a
 * first launch the consent dialog shows. Agree stores the isFirst flag in the loginUser
 * preferences and leads through EvkActivity to the home screen, Cancel finishes without storing
 * it, and the dialog's links start VActivity with a flg extra. Each test gets fresh app statics
 * before it runs and clears them after.
 */
package com.galrono.pixgram;

import static com.galrono.pixgram.AppTestSupport.idle;
import static com.galrono.pixgram.AppTestSupport.print;
import static com.galrono.pixgram.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.galrono.pixgram.activity.CzActivity;
import com.galrono.pixgram.activity.EvkActivity;
import com.galrono.pixgram.activity.HhDialog;
import com.galrono.pixgram.activity.StartActivityV2;
import com.galrono.pixgram.activity.VActivity;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start as Android does it: PGApp (named by the manifest), then the launcher CzActivity with its
 * first-launch consent dialog, EvkActivity and the home screen. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the activity the given one started, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started intent is followed
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building with the started intent passes its extras to the next screen.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        // Runs what the new screen posted to the main looper.
        idle();
        return activity;
    }

    @After
    public void leaveNoState() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Before
    public void freshProcess() throws Exception {
        AppTestSupport.freshProcessState();
    }

    @Test
    public void freshInstallShowsConsentAndConfirmReachesHome() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PGApp);
        // The event bus set by freshProcessState.
        assertNotNull(PGApp.getEditor());

        CzActivity launcher = Robolectric.buildActivity(CzActivity.class).setup().get();
        idle();
        // The latest dialog shown in the test so far, here the consent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HhDialog);
        assertTrue(dialog.isShowing());
        // wide enough that Agree shows next to Exit
        assertTrue(dialog.findViewById(R.id.consent_confirm).getWidth() > 0);
        print("consent", texts(dialog));

        dialog.findViewById(R.id.consent_confirm).performClick();
        idle();
        // Agree stores isFirst = 1; the second-start test shows that with it set, no dialog
        // appears.
        assertEquals(1, launcher.getSharedPreferences("loginUser", Context.MODE_PRIVATE).getInt("isFirst", 0));
        assertTrue(launcher.isFinishing());

        EvkActivity evk = follow(launcher, EvkActivity.class);
        StartActivityV2 home = follow(evk, StartActivityV2.class);
        print("home", texts(home));
        assertTrue(texts(home).contains(home.getString(R.string.home_new_project)));
        // the home screen asks the ad consent question once (AdManager)
        Dialog adConsent = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, adConsent);
        assertTrue(adConsent.isShowing());
        print("home dialog", texts(adConsent));
        assertTrue(texts(adConsent).contains(home.getString(R.string.ad_consent_message)));
    }

    @Test
    public void secondStartGoesStraightHome() {
        // commit writes synchronously, so the flag is in place before the launcher starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .edit().putInt("isFirst", 1).commit();

        CzActivity launcher = Robolectric.buildActivity(CzActivity.class).setup().get();
        idle();
        // With isFirst already 1, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        EvkActivity evk = follow(launcher, EvkActivity.class);
        StartActivityV2 home = follow(evk, StartActivityV2.class);
        print("home (second start)", texts(home));
        assertTrue(texts(home).contains(home.getString(R.string.home_new_project)));
    }

    @Test
    public void cancelFinishesAndAsksAgainNextTime() {
        CzActivity launcher = Robolectric.buildActivity(CzActivity.class).setup().get();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.consent_cancel).performClick();
        idle();
        assertTrue(launcher.isFinishing());
        // Cancel starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // isFirst stays 0, so the next start shows the dialog again.
        assertEquals(0, launcher.getSharedPreferences("loginUser", Context.MODE_PRIVATE).getInt("isFirst", 0));
    }

    @Test
    public void consentLinksOpenTheTermsAndPrivacyPages() {
        CzActivity launcher = Robolectric.buildActivity(CzActivity.class).setup().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.consent_terms).performClick();
        Intent terms = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VActivity.class.getName(), terms.getComponent().getClassName());
        // flg 1 selects the terms page; the privacy link below sends flg 2.
        assertEquals(1, terms.getIntExtra("flg", 0));
        dialog.findViewById(R.id.consent_privacy).performClick();
        assertEquals(2, shadowOf(launcher).getNextStartedActivity().getIntExtra("flg", 0));
        // the dialog stays until the user answers
        assertTrue(dialog.isShowing());

        VActivity page = Robolectric.buildActivity(VActivity.class, terms).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view's first child, the layout
        // VActivity is expected to have.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://pages.example/"));
    }
}
