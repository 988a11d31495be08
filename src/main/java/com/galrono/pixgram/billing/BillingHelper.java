/*
 * Wraps the Play BillingClient behind listener callbacks. A caller calls startSetup first, then
 * queryInventoryAsync to read the owned products and, on request, their store details into an
 * Inventory, then launchPurchaseFlow. The store's answer comes back through onPurchasesUpdated,
 * which hands it to the listener saved by the launch. Only one purchase flow is tracked at a time,
 * in purchaseListener and purchasingSku.
 */
package com.galrono.pixgram.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * The older store's billing helper (setup, inventory query, purchase flow), on the Play billing
 * client.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private BillingClient billingClient;
    /**
     * Set by launchPurchaseFlow and cleared on the first result, so each flow is answered once.
     */
    private PurchaseListener purchaseListener;
    private String purchasingSku;

    public BillingHelper(Context context, String base64PublicKey) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
    }

    public void startSetup(final SetupListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The response code is passed through unchanged, so BillingResult.isSuccess is
                // true only for OK.
                if (listener != null)
                    listener.onSetupFinished(new BillingResult(responseCode, "Setup finished"));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        if (billingClient == null)
            return;
        final Inventory inventory = new Inventory();
        // Owned purchases are read synchronously; only the details query below is asynchronous.
        com.android.billingclient.api.Purchase.PurchasesResult owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (owned.getResponseCode() != BillingClient.BillingResponse.OK) {
            // On failure the listener still receives the empty Inventory, so callers can read it
            // without a null check.
            listener.onQueryInventoryFinished(new BillingResult(owned.getResponseCode(), "Failed to query purchases"), inventory);
            return;
        }
        if (owned.getPurchasesList() != null) {
            for (com.android.billingclient.api.Purchase p : owned.getPurchasesList()) {
                inventory.addPurchase(new Purchase(p));
            }
        }
        // Without the details query, the listener is called before this method returns, on the
        // calling thread.
        if (!querySkuDetails) {
            listener.onQueryInventoryFinished(new BillingResult(BillingClient.BillingResponse.OK, "Inventory refresh successful"), inventory);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> list) {
                // The details response code is reported as given, but any details that did arrive
                // are still added.
                if (list != null) {
                    for (com.android.billingclient.api.SkuDetails d : list) {
                        inventory.addSkuDetails(new SkuDetails(d));
                    }
                }
                listener.onQueryInventoryFinished(new BillingResult(responseCode, "Inventory refresh"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData) {
        // Both values are saved before the launch because an early failure below is reported
        // through onPurchasesUpdated; a second launch before the first result replaces them.
        purchaseListener = listener;
        purchasingSku = sku;
        int code = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.INAPP).build());
        // A launch the client refuses is reported to the listener at once, with a null purchase.
        if (code != BillingClient.BillingResponse.OK)
            onPurchasesUpdated(code, null);
    }

    /** The Play billing client delivers results itself, so no activity result is consumed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        // Taken and cleared first, so a second update for the same flow, or an update with no flow
        // open, is ignored.
        PurchaseListener l = purchaseListener;
        purchaseListener = null;
        if (l == null)
            return;
        Purchase bought = null;
        if (purchases != null) {
            for (com.android.billingclient.api.Purchase p : purchases) {
                // Only the product being bought is returned; if the list holds it more than once,
                // the last match wins, and with no match the purchase is null.
                if (p.getSku().equals(purchasingSku))
                    bought = new Purchase(p);
            }
        }
        l.onPurchaseFinished(new BillingResult(responseCode, "Purchase finished"), bought);
    }

    public void dispose() {
        if (billingClient != null)
            billingClient.endConnection();
        // Nulled after endConnection, so later inventory queries return early with no callback.
        billingClient = null;
        purchaseListener = null;
    }
}
