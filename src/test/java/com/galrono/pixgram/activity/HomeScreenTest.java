/*
 * Robolectric tests that build the home activity on a 360x760dp screen, click its controls, and
 * check which activity or dialog each click opens by reading started intents from the shadow
 * activity. Each test starts from the state AppTestSupport.freshProcessState sets up, and that
 * state is cleared again after it, so clips and shared preferences written by one test don't reach
 * the next. Two private helpers serve the tests: one reads the next started activity's class name,
 * the other finds a settings row by its visible label.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the home screen: settings and its rows, and "new project". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class HomeScreenTest {

    /**
     * Each call takes the intent off the shadow's queue, so calling it twice for one click fails
     * the second time.
     */
    private static String startedClass(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Implicit intents such as a chooser have no component, so their action is returned in
        // place of a class name.
        return next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** The settings row whose name is the given text. */
    private static View row(PreferenceActivity settings, int nameRes) {
        RecyclerView list = settings.findViewById(R.id.recyclerview);
        String name = settings.getString(nameRes);
        // Only children the RecyclerView has already laid out are scanned, so a row that isn't
        // attached raises the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView label = child.findViewById(R.id.pref_name);
            // Rows without a name view are skipped; contentEquals compares the label text whatever
            // CharSequence type it is.
            if (label != null && name.contentEquals(label.getText()))
                return child;
        }
        throw new AssertionError("no row " + name);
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
    public void aRecentClipOpensTheBrowseScreenAtThatClip() {
        // The clip is inserted before the activity is built so that the home strip loads it; the
        // id that insertion assigns is what the browse intent must carry.
        Clip clip = AppTestSupport.insertClip(new Clip(0L, "", "/none.mp4", "/none.mp4.thumb", 1, 1000L, new Date(), ""));
        StartActivityV2 home = Robolectric.buildActivity(StartActivityV2.class).setup().get();
        RecyclerView strip = home.findViewById(R.id.recycler_view);
        // Setup alone doesn't fill the strip, so the test polls until exactly the one clip is
        // shown before clicking it.
        AppTestSupport.waitUntil(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseActivityV2.class.getName(), browse.getComponent().getClassName());
        // The -1 default makes a missing "id" extra fail rather than match.
        assertEquals(clip.getId(), browse.getLongExtra("id", -1));
    }

    @Test
    public void newProjectOpensThePicker() {
        StartActivityV2 home = Robolectric.buildActivity(StartActivityV2.class).setup().get();
        // Pending main-looper work finishes before the click, so the button's handler is in place.
        idle();
        home.findViewById(R.id.home_start_button).performClick();
        idle();
        assertEquals(MediaPickerActivityV3.class.getName(), startedClass(home));
    }

    @Test
    public void aLastProjectThatFailsToLoadAfterTheHomeScreenClosesShowsNoMessage() {
        // This stores a last-project value that fails to load, so the start button offers to
        // resume it.
        PGApp.getInstance().getSharedPreferences("PREF_PROJECT_MANAGER_LAST_PROJECT", Context.MODE_PRIVATE)
                .edit().putString("KEY_LAST_PROJECT", "not a project").commit();
        ActivityController<StartActivityV2> controller = Robolectric.buildActivity(StartActivityV2.class).setup();
        idle();
        controller.get().findViewById(R.id.home_start_button).performClick();
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the dialog starts the load of that project.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is torn down before the load has failed.
        controller.pause().stop().destroy();
        // The test waits until the failed load has cleared the stored last project.
        AppTestSupport.waitUntil(() -> !ProjectManager.getInstance().hasLastProject());
        idle();
        // Because the latest dialog is still the resume dialog, no error dialog was created after
        // the screen closed.
        assertSame(resume, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsOpensAndEachRowDoesItsPart() {
        StartActivityV2 home = Robolectric.buildActivity(StartActivityV2.class).setup().get();
        idle();
        home.findViewById(R.id.setting).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), open.getComponent().getClassName());

        // The settings screen is built from the exact intent the home screen sent, so any extras
        // it carries take effect.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, open).setup().get();
        idle();
        AppTestSupport.print("settings", AppTestSupport.texts(settings));
        assertTrue(AppTestSupport.texts(settings).contains(settings.getString(R.string.preferences_social_network)));

        row(settings, R.string.preferences_information_credit).performClick();
        assertEquals(CreditWebActivityV2.class.getName(), startedClass(settings));

        row(settings, R.string.preferences_information_rate_title).performClick();
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Only the scheme of the rating link is checked, not the rest of its address.
        assertEquals("market", rate.getData().getScheme());

        row(settings, R.string.preferences_information_help_title).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The chooser wraps a send intent, and its first recipient must be the feedback address
        // resource.
        assertEquals(settings.getString(R.string.feedback_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the consent row (shown while ads can show) asks the ad consent question again
        row(settings, R.string.preferences_information_consent).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the Facebook row's checkbox starts the login
        ((View) row(settings, R.string.preferences_social_network).findViewById(R.id.pref_checkbox)).performClick();
        idle();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertNotNull(login);
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

        // the version line and the close button
        assertTrue(((TextView) settings.findViewById(R.id.version)).getText().toString().startsWith("v"));
        settings.findViewById(R.id.btn_cancel).performClick();
        // The close button finishes the settings activity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void creditsPageLoadsTheBundledLicences() {
        CreditWebActivityV2 credits = Robolectric.buildActivity(CreditWebActivityV2.class).setup().get();
        android.webkit.WebView web = credits.findViewById(R.id.webView);
        // The license URL resource, passed through Uri, must equal the last URL the WebView shadow
        // recorded as loaded.
        assertEquals(Uri.parse(credits.getString(R.string.license_url_v2)).toString(), shadowOf(web).getLastLoadedUrl());
        credits.findViewById(R.id.btn_cancel).performClick();
        assertTrue(credits.isFinishing());
    }
}
