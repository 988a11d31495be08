/*
 * Wraps a Play BillingClient: the constructor starts connecting, and every request goes through
 * executeRequest, which runs it at once when connected or queues it until setup finishes. After a
 * successful setup the purchases are queried first and then the queued requests run; after a
 * failed setup the queued requests are dropped. Each purchase list, whether read by queryPurchases
 * or merged in after a purchase flow, replaces the cached list, sets the AdManager ads switch from
 * the remove-ads SKU and goes to every BillingListener. Listeners are notified from copies of the
 * list, so they may add or remove themselves during a callback.
 */
package com.galrono.pixgram.project;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.billing.BillingConfig;
import com.galrono.pixgram.service.ads.AdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing manager (PGApp.getProjectManager()). It keeps the Play billing connection, lists the
 * owned purchases on refresh(), runs the purchase flow and keeps the ads switch in line with the
 * remove-ads purchase: owned turns ads off, not owned turns them on.
 */
public class ProjectStore implements PurchasesUpdatedListener {
    private static final String TAG = "ProjectStore";

    /**
     * Callbacks for the setup result, for the end of each purchase flow with any response code,
     * and for each new purchase list.
     */
    public interface BillingListener {
        void onSetupFinished(boolean success);

        void onPurchaseFlowFinished(int responseCode, List<Purchase> purchases);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final BillingClient billingClient;
    private final List<BillingListener> listeners = new ArrayList<>();
    /**
     * Requests waiting for a connection; drained once per setup result and run only if that setup
     * succeeded.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();
    /**
     * Owned in-app purchases scanned by isPurchased; empty until the first successful query, and
     * replaced by a fresh copy on each update rather than changed in place.
     */
    private List<Purchase> purchases = new ArrayList<>();
    private boolean connected;
    /**
     * connecting stops a second startConnection while one is pending; both flags drop on
     * disconnect so that the next request reconnects.
     */
    private boolean connecting;

    public ProjectStore(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        connect(null);
    }

    /**
     * Queues the request first, then starts a connection unless one exists or is already starting;
     * a null request only triggers the connection.
     */
    private void connect(Runnable request) {
        if (request != null)
            pendingRequests.add(request);
        if (connected || connecting)
            return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connecting = false;
                // Only an OK response counts as connected; any other code leaves the flag false so
                // that the next request tries again.
                connected = responseCode == BillingClient.BillingResponse.OK;
                AppUtils.Logger.debug(TAG, "billing setup finished: " + responseCode);
                for (BillingListener l : new ArrayList<>(listeners)) {
                    l.onSetupFinished(connected);
                }
                // Copied and cleared before anything runs, so a request that calls connect again
                // queues into a fresh list; when setup failed, the copied requests are simply
                // discarded.
                List<Runnable> requests = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
                if (connected) {
                    // The purchases are refreshed on every successful connect, before the queued
                    // requests run.
                    queryPurchases();
                    for (Runnable r : requests) {
                        r.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags makes the next executeRequest call start a new connection.
                connected = false;
                connecting = false;
            }
        });
    }

    private void executeRequest(Runnable request) {
        if (connected)
            request.run();
        else
            connect(request);
    }

    public void addListener(BillingListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears an event once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    /** Reads the owned purchases again (on every resumed screen). */
    public void refresh() {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Linear scan of the cached purchases; sku must not be null because equals is called on it.
     */
    public boolean isPurchased(String sku) {
        for (Purchase p : purchases) {
            if (sku.equals(p.getSku()))
                return true;
        }
        return false;
    }

    private void queryPurchases() {
        // Synchronous query of in-app purchases; on a non-OK code the cached list and the ads
        // switch stay unchanged.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            AppUtils.Logger.debug(TAG, "queryPurchases failed: " + result.getResponseCode());
            return;
        }
        List<Purchase> list = result.getPurchasesList();
        // A null list counts as no purchases, which turns ads back on.
        updatePurchases(list != null ? list : new ArrayList<Purchase>());
    }

    private void updatePurchases(List<Purchase> list) {
        purchases = new ArrayList<>(list);
        AdManager adManager = PGApp.getService();
        // When no AdManager is available, only the listeners are updated.
        if (adManager != null)
            adManager.setAdsEnabled(!isPurchased(BillingConfig.SKU_REMOVE_ADS));
        for (BillingListener l : new ArrayList<>(listeners)) {
            l.onPurchasesUpdated(purchases);
        }
    }

    /**
     * The details reach the caller's listener asynchronously, after any wait for a connection.
     */
    public void querySkuDetails(final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // A failed launch goes through onPurchasesUpdated with a null list, so listeners
                // still receive onPurchaseFlowFinished with the error code.
                int code = billingClient.launchBillingFlow(activity, params);
                if (code != BillingClient.BillingResponse.OK)
                    onPurchasesUpdated(code, null);
            }
        });
    }

    /** The end of a purchase flow. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        // Listeners hear every outcome, including cancellations and errors, before the cache
        // changes.
        for (BillingListener l : new ArrayList<>(listeners)) {
            l.onPurchaseFlowFinished(responseCode, list);
        }
        // Only an OK result with a list is merged: the new purchases are appended to the cached
        // ones and pushed through updatePurchases, which re-evaluates the ads switch.
        if (responseCode == BillingClient.BillingResponse.OK && list != null) {
            List<Purchase> all = new ArrayList<>(purchases);
            all.addAll(list);
            updatePurchases(all);
        }
    }
}
