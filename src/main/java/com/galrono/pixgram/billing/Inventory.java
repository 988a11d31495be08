/*
 * Lookup tables that the billing helper fills from a query, keyed by product id.
 */
package com.galrono.pixgram.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Null for an id that was never added.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * A second entry for the same id replaces the first.
     */
    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
