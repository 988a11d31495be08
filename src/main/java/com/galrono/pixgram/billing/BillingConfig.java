/*
 * Lists the in-app products to query; a new list is built on each call, so callers may change it
 * freely.
 */
package com.galrono.pixgram.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app products the store offers.
 */
public class BillingConfig {
    /** Owning it turns the ads off and unlocks the watermark. */
    public static final String SKU_REMOVE_ADS = "com.galrono.rewind.iap.removead";

    public static List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_REMOVE_ADS);
        return skuList;
    }
}
