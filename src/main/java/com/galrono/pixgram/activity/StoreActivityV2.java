/*
 * Shows the in-app store. On creation it starts billing setup, then queries the inventory for a
 * fixed one-product list and fills a RecyclerView with each product that has details. The purchase
 * state found for each queried product turns ads on or off in the app service, and a finished
 * purchase marks its row and turns ads off. showLoading, showList and showEmptyMessage each make
 * one of the loading bar, the list or the empty message visible and hide the other two. The
 * billing helper is disposed in onDestroy, and it gets every activity result first so the purchase
 * flow can finish.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.billing.BillingHelper;
import com.galrono.pixgram.billing.BillingResult;
import com.galrono.pixgram.billing.Inventory;
import com.galrono.pixgram.billing.Purchase;
import com.galrono.pixgram.billing.SkuDetails;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class StoreActivityV2 extends BaseAdActivity {
    private static final String TAG = StoreActivityV2.class.getSimpleName();

    private BillingHelper billingHelper;
    private StoreAdapter storeAdapter;
    private RecyclerView storeList;
    private View cancelButton;
    private ProgressBar loadingBar;
    private View emptyView;
    private TextView emptyText;
    /**
     * Set when a purchase flow is launched and cleared only by purchaseListener, so further row
     * taps are ignored until the flow reports back.
     */
    private boolean purchaseInProgress;

    /**
     * Request code handed to launchPurchaseFlow; the resulting activity result is routed through
     * onActivityResult to the billing helper.
     */
    private final int purchaseRequestCode = 10001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_v2);

        loadingBar = (ProgressBar) findViewById(R.id.store_loading_bar);
        emptyView = findViewById(R.id.store_empty_view);
        emptyText = (TextView) findViewById(R.id.empty_store_text);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        storeAdapter = new StoreAdapter();

        storeList = (RecyclerView) findViewById(R.id.list_view_store_item);
        storeList.setAdapter(storeAdapter);

        storeList.setLayoutManager(new LinearLayoutManager(this));

        // Runs last because showLoading and the setup callbacks use the views bound above.
        setupBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != billingHelper) {
            billingHelper.dispose();
        }
        // Nulled so the null check in queryInventory stops a late setup callback from using a
        // disposed helper.
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        // Pass on the activity result to the helper for handling
        if (null == billingHelper || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached when the helper did not consume the result, or for every result once billing
            // is gone.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupBilling() {
        showLoading();

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        billingHelper.startSetup(new BillingHelper.SetupListener() {

            @Override
            public void onSetupFinished(BillingResult result) {
                // A failed setup goes straight to the empty view with a connection message; the
                // inventory is queried only after success.
                if (!result.isSuccess()) {
                    AppUtils.Logger.debug(TAG, "Problem setting up In-app Billing: " + result);
                    showEmptyMessage(R.string.store_status_failed_to_connect);
                } else {
                    queryInventory();
                }
            }
        });
    }

    private void queryInventory() {
        if (null == billingHelper)
            return;

        billingHelper.queryInventoryAsync(true, buildSkuList(), inventoryListener);
    }

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                showEmptyMessage(R.string.store_status_failed_to_connect);
            } else {
                // The same fixed list used for the query drives the rows. A product missing from
                // the inventory's details is skipped rather than shown blank.
                List<String> skuList = buildSkuList();
                List<StoreItem> storeItemList = new ArrayList<>();
                for (String skuid : skuList) {
                    SkuDetails details = inventory.getSkuDetails(skuid);
                    Purchase purchase = inventory.getPurchase(skuid);
                    // A purchase counts only when it exists and has state 0. Ads are updated for
                    // every queried product, even one without details, so ads come back on when no
                    // valid purchase is found.
                    boolean purchased = (null != purchase && purchase.getPurchaseState() == 0);
                    setAdRemoved(skuid, purchased);

                    if (null != details) {
                        storeItemList.add(new StoreItem(details, purchased));
                    }
                }

                // With the single product in the list, missing details for it end up here with the
                // empty-store message.
                if (storeItemList.isEmpty()) {
                    showEmptyMessage(R.string.store_status_empty);
                } else {
                    storeAdapter.setItems(storeItemList);
                    showList();
                }
            }
        }
    };

    private List<String> buildSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.galrono.rewind.iap.removead");
        return skuList;
    }

    private void showEmptyMessage(int stringResId) {
        storeList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(stringResId);
    }

    private void showLoading() {
        storeList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showList() {
        storeList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Cleared before checking the result, so after a failed or cancelled flow the user can
            // tap again.
            purchaseInProgress = false;
            if (!result.isFailure()) {
                // On success the row is redrawn as purchased and ads are switched off. Both steps
                // need a purchase object, while the analytics event is logged even without one.
                if (null != storeAdapter && null != purchase) {
                    storeAdapter.markPurchased(purchase.getSku(), true);
                }

                if (null != purchase) {
                    setAdRemoved(purchase.getSku(), true);
                }

                Analytics.logEvent("IAP_Purchased");
            }
        }
    };

    private void setAdRemoved(String skuId, boolean isRemoved) {
        // Only the remove-ads product maps to ad state: owning it disables ads, not owning it
        // enables them. Any other SKU changes nothing.
        if (skuId.equals("com.galrono.rewind.iap.removead")) {
            PGApp.getService().setAdsEnabled(!isRemoved);
        }
    }

    private Activity getActivity() {
        return StoreActivityV2.this;
    }

    @Override
    protected String getScreenName() {
        return "Store";
    }

    /**
     * Adapter over StoreItem rows. onCreateViewHolder and onBindViewHolder delegate to
     * inflateHolder and bindHolder, which split inflation, listener wiring and filling into
     * helpers.
     */
    private class StoreAdapter extends RecyclerView.Adapter {
        private List<StoreItem> items;

        public void setItems(List<StoreItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public StoreItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = inflateItemView(parent, viewType);
            StoreItemViewHolder vh = newHolder(view);
            attachClickListener(vh);
            return vh;
        }

        private View inflateItemView(ViewGroup parent, int viewType) {
            int layoutRes = R.layout.adapter_store_item;
            return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        }

        private StoreItemViewHolder newHolder(View parent) {
            return new StoreItemViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((StoreItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Zero until setItems runs, so the list starts empty while billing loads.
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public StoreItem getItem(int position) {
            // A position past the end gives null, which bindItem treats as nothing to bind.
            if (position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        private void attachClickListener(RecyclerView.ViewHolder holder) {
            StoreItemViewHolder pHolder = (StoreItemViewHolder) holder;
            pHolder.setItemClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every row launches the flow for the remove-ads product, the only product in
                    // the list, with an empty string as the last argument.
                    if (!purchaseInProgress) {
                        purchaseInProgress = true;
                        Analytics.logEvent("IAP_Viewed");
                        billingHelper.launchPurchaseFlow(StoreActivityV2.this,
                                "com.galrono.rewind.iap.removead",
                                purchaseRequestCode,
                                purchaseListener,
                                "");
                    }
                }
            });
        }

        public void bindHolder(StoreItemViewHolder holder, int position) {
            // Full binds pass null payloads, so partialUpdate is false on this path and fillHolder
            // always fills the row.
            bindItem(holder, position, null);
        }

        private void bindItem(StoreItemViewHolder holder, int position, List<Object> payloads) {
            StoreItem item = getItem(position);
            if (null != item) {
                boolean partialUpdate = payloads != null && !payloads.isEmpty();
                bindPositionTags(holder, position);
                fillHolder(holder, item, partialUpdate);
            }
        }

        private void fillHolder(StoreItemViewHolder holder, StoreItem item, boolean partialUpdate) {
            if (null != item && !partialUpdate) {
                SkuDetails details = item.getDetails();
                String title = details.getTitle();
                // Cuts the title at its first '(' if there is one, so "No Ads (App)" becomes "No
                // Ads " with the trailing space kept.
                int parenIndex = title.indexOf('(');
                if (parenIndex >= 0) {
                    title = title.substring(0, parenIndex);
                }
                holder.bind(title, details.getDescription(), details.getPrice(), item.purchased);
            }
        }

        private void bindPositionTags(StoreItemViewHolder holder, int position) {
            // Stores the bound position and the holder itself as keyed tags on the row view.
            holder.setItemTag(R.id.ID_VIEW_HOLDER_POS, position);
            holder.setItemTag(R.id.ID_VIEW_HOLDER, holder);
        }

        public void markPurchased(String skuId, boolean isPurchased) {
            if (null != items) {
                for (StoreItem item : items) {
                    // Stops at the first row whose SKU matches and redraws the whole list for that
                    // one change. An unknown SKU or a null item list changes nothing.
                    if (item.getDetails().getSku().equals(skuId)) {
                        item.setPurchased(isPurchased);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Pairs a product's details with its purchased flag. fillHolder reads the flag directly and
     * markPurchased changes it.
     */
    private class StoreItem {
        private SkuDetails details;
        private boolean purchased;

        public StoreItem(SkuDetails skuDetails, boolean purchased) {
            details = skuDetails;
            this.purchased = purchased;
        }

        public SkuDetails getDetails() {
            return details;
        }

        public void setPurchased(boolean isPurchased) {
            purchased = isPurchased;
        }
    }

    private class StoreItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, descriptionView, priceView;
        View buyNowMark, purchasedMark;
        ImageView imageView;

        public StoreItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.store_item_title);
            descriptionView = (TextView) view.findViewById(R.id.store_item_description);
            priceView = (TextView) view.findViewById(R.id.store_item_price);
            buyNowMark = view.findViewById(R.id.buynow_mark);
            purchasedMark = view.findViewById(R.id.purchased_mark);
            imageView = (ImageView) view.findViewById(R.id.image);
        }

        public void bind(String title, String description, String price, boolean purchased) {
            descriptionView.setText(description);
            priceView.setText(price);
            titleView.setText(title);

            // Every row shows the same bundled image, loaded with this activity as the Glide
            // context.
            Glide.with(getActivity())
                    .load(Uri.parse("file:///android_asset/images/moment1.jpg"))
                    .into(imageView);

            // Exactly one of the buy-now and purchased marks is visible, chosen by the purchased
            // flag.
            if (purchased) {
                buyNowMark.setVisibility(View.GONE);
                purchasedMark.setVisibility(View.VISIBLE);
            } else {
                buyNowMark.setVisibility(View.VISIBLE);
                purchasedMark.setVisibility(View.GONE);
            }
        }

        public void setItemClickListener(View.OnClickListener l) {
            itemView.setOnClickListener(l);
        }

        public void setItemTag(int key, Object object) {
            itemView.setTag(key, object);
        }
    }
}
