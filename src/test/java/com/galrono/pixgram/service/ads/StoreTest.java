/*
 * Drives the store screen against a billing layer whose owned purchases the test controls through
 * TestPurchases. It checks how owning the remove-ads item feeds the service's ads, watermark-lock
 * and watermark-needed flags. With nothing owned, a buy attempt ends unpaid and leaves all three
 * flags on. Adding the item before the screen loads, or before a project-manager refresh, turns
 * them off. Clearing it and refreshing again turns ads back on.
 */
package com.galrono.pixgram.service.ads;

import static com.galrono.pixgram.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.StoreActivityV3;
import com.galrono.pixgram.billing.BillingConfig;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The store, over the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void freshProcess() throws Exception {
        AppTestSupport.freshProcessState();
    }

    @After
    public void releaseServices() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Test
    public void storeListsTheRemoveAdsItemAndBuyingEndsUnpaid() {
        ActivityController<StoreActivityV3> c = Robolectric.buildActivity(StoreActivityV3.class).setup();
        // Runs the purchase query and list binding queued during setup; without this the list
        // would still be loading.
        idle();
        StoreActivityV3 store = c.get();
        RecyclerView list = store.findViewById(R.id.list_view_store_item);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.store_loading_bar).getVisibility());
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        // Compared exactly, trailing space included, as the row's title view shows it.
        assertEquals("removead ", ((TextView) row.findViewById(R.id.store_item_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.buynow_mark).getVisibility());

        // The click starts a purchase flow. The idle that follows lets the flow answer before the
        // marks and flags are read.
        row.performClick();
        idle();

        // Since the purchase did not go through, the buy mark stays and the purchased mark stays
        // hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.buynow_mark).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.purchased_mark).getVisibility());
        assertTrue(PGApp.getService().isAdsEnabled());
        assertTrue(PGApp.getService().isWatermarkLocked());
        assertTrue(PGApp.getService().needsWatermark());
        c.pause().stop().destroy();
    }

    @Test
    public void ownedRemoveAdsTurnsAdsOffAndUnlocksTheWatermark() {
        // Marked as owned before the activity exists, so the first query during setup already
        // reports it.
        TestPurchases.add(BillingConfig.SKU_REMOVE_ADS);
        ActivityController<StoreActivityV3> c = Robolectric.buildActivity(StoreActivityV3.class).setup();
        idle();
        RecyclerView list = c.get().findViewById(R.id.list_view_store_item);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.purchased_mark).getVisibility());
        assertFalse(PGApp.getService().isAdsEnabled());
        assertFalse(PGApp.getService().isWatermarkLocked());
        assertFalse(PGApp.getService().needsWatermark());
        // With ads off, the service builds no ad view at all and returns null.
        assertEquals(null, PGApp.getService().createAdView(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void aRemoveAdsPurchaseNoLongerOwnedTurnsAdsBackOn() {
        TestPurchases.add(BillingConfig.SKU_REMOVE_ADS);
        // No store screen is opened here. A refresh followed by idle is enough to bring the ads
        // flag in line with the current purchases, in both directions.
        PGApp.getProjectManager().refresh();
        idle();
        assertFalse(PGApp.getService().isAdsEnabled());
        TestPurchases.clear();
        PGApp.getProjectManager().refresh();
        idle();
        assertTrue(PGApp.getService().isAdsEnabled());
    }
}
