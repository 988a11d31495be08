// Part of the Play Billing stand-in (not a class of the real library): the purchases the
// stand-in BillingClient reports as owned. Empty unless a test's own call adds one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class TestPurchases {
    private static final List<Purchase> owned = new ArrayList<>();

    private TestPurchases() {
    }

    /** For tests only: makes the stand-in report the product as bought. */
    public static synchronized Purchase add(String sku) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("purchaseState", 0);
            Purchase p = new Purchase(o.toString(), "");
            owned.add(p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void clear() {
        owned.clear();
    }

    static synchronized List<Purchase> list() {
        return new ArrayList<>(owned);
    }
}
