package com.galrono.pixgram.billing;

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
        return 0;
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }
}
