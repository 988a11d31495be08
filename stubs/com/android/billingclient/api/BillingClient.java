// Stand-in for the Google Play Billing Library 1.x com.android.billingclient.api.BillingClient
// (not served). There is no Play store here: the client answers unpaid. It connects at once, owns
// no purchase unless a test set one (TestPurchases), gives plain details for any queried product,
// and a purchase flow ends with USER_CANCELED and no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set and ignores the context; the real Play Billing
         * builder throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready)
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        return new Purchase.PurchasesResult(BillingResponse.OK, TestPurchases.list());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            list.add(SkuDetails.standIn(sku, params.getSkuType()));
        }
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? list : null);
            }
        });
    }

    /** Opens no purchase screen: the flow ends with USER_CANCELED and no purchase. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return BillingResponse.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null)
                    purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
