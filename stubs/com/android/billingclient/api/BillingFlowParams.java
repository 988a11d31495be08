// Stand-in for the Google Play Billing Library 1.x BillingFlowParams (the product to buy).
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType = BillingClient.SkuType.INAPP;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSkuDetails(SkuDetails details) {
            params.sku = details.getSku();
            params.skuType = details.getType();
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
