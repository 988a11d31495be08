/*
 * Opens the more-apps screen in a Korean configuration and checks what its list shows once loading
 * ends. The list should hold a header followed by the app's own featured apps under their Korean
 * names, with no sponsored section because the ad sources fill nothing. It then taps the first app
 * and checks the store link that is started. AppTestSupport resets the process state before the
 * test and releases the services after it, so nothing carries over between tests.
 */
package com.galrono.pixgram.service.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.activity.MoreAppActivityV2;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** "More apps": the featured apps in the device language; the ad sources answer no fill. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    @Before
    public void freshProcess() throws Exception {
        AppTestSupport.freshProcessState();
    }

    @After
    public void releaseServices() throws Exception {
        AppTestSupport.leaveNoState();
    }

    /**
     * Reads one label per laid-out row, in list order. A section row is read from its header view
     * and an app row from its title view, giving for example header, app, app.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.headerTitle);
            TextView title = row.findViewById(R.id.nativeAdTitle);
            out.add((header != null ? header : title).getText().toString());
        }
        return out;
    }

    @Test
    @Config(qualifiers = "ko")
    public void listsOurAppsInTheDeviceLanguageAndNoAdsAfterNoFill() {
        ActivityController<MoreAppActivityV2> c = Robolectric.buildActivity(MoreAppActivityV2.class).setup();
        // Lets the loading work posted during setup finish, so the list is already visible and the
        // spinner gone when the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        MoreAppActivityV2 moreApps = c.get();
        RecyclerView list = moreApps.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, moreApps.findViewById(R.id.progress_loading).getVisibility());
        List<String> rows = titles(list);
        assertEquals(3, rows.size());
        assertEquals(moreApps.getString(R.string.more_our_apps), rows.get(0));
        assertEquals("포토 콜라주", rows.get(1));
        assertEquals("동영상 자르기", rows.get(2));
        // After the no-fill answers, no row may carry the sponsor heading.
        assertFalse(rows.contains(moreApps.getString(R.string.sponsor_apps)));

        // Row 1 is the first app below the header. Tapping it must start a market intent for that
        // app's package.
        list.getChildAt(1).performClick();
        Intent market = shadowOf(moreApps).getNextStartedActivity();
        assertEquals("market://details?id=com.galrono.photocollage", market.getDataString());
        // Takes the activity all the way through destroy, so it lets go of what it holds before
        // leaveNoState runs.
        c.pause().stop().destroy();
    }
}
