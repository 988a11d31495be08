/*
 * Read-only wrapper over a Play product listing; every getter passes straight through to the
 * wrapped object.
 */
package com.galrono.pixgram.billing;

/**
 * A product's details as the store lists it.
 */
public class SkuDetails {
    private final com.android.billingclient.api.SkuDetails details;

    SkuDetails(com.android.billingclient.api.SkuDetails details) {
        this.details = details;
    }

    public String getSku() {
        return details.getSku();
    }

    public String getTitle() {
        return details.getTitle();
    }

    public String getDescription() {
        return details.getDescription();
    }

    /**
     * The store's formatted price text, not a number.
     */
    public String getPrice() {
        return details.getPrice();
    }
}
