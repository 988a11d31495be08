/*
 * Thin wrapper over a Play purchase that exposes its product id and a state read from the
 * purchase's original JSON.
 */
package com.galrono.pixgram.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product. Purchase state 0 means purchased.
 */
public class Purchase {
    private final com.android.billingclient.api.Purchase purchase;

    Purchase(com.android.billingclient.api.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.getSku();
    }

    public int getPurchaseState() {
        try {
            return new JSONObject(purchase.getOriginalJson()).getInt("purchaseState");
        } catch (JSONException e) {
            return -1;
        }
    }
}
