/*
 * Store screen that lists in-app purchase products and launches the purchase flow when an item is
 * tapped. onCreate wires the views and the adapter and then asks the project manager for SKU
 * details. skuDetailsListener turns the response into StoreItem rows, or into an empty or failure
 * message. A BillingPurchaseListener is registered with the project manager between onStart and
 * onStop, and its onPurchasesUpdated marks matching rows as purchased through the adapter.
 * purchaseInProgress is set on a tap and cleared in onPurchaseFlowFinished, so only one purchase
 * flow runs at a time.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.billing.BillingConfig;
import com.galrono.pixgram.project.ProjectStore;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class StoreActivityV3 extends BaseAdActivity {

    private static final String TAG = StoreActivityV3.class.getSimpleName();
    private RecyclerView storeList;
    private ProgressBar loadingBar;
    private View emptyView;
    private TextView emptyText;
    private View cancelButton;
    private StoreItemAdapter adapter;
    private ProjectStore.BillingListener purchaseListener;

    /**
     * Receives the querySkuDetails result. It returns early once the activity is destroyed,
     * because its views are then gone.
     */
    private SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener(){
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            if (isActivityDestroyed())
                return;
            if (responseCode != BillingClient.BillingResponse.OK) {
                showEmptyMessage(R.string.store_status_failed_to_connect);
            } else {
                // Every row starts with a null Purchase, so it shows as not purchased until
                // onPurchasesUpdated attaches one.
                List<StoreItem> storeItemList = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Null entries are skipped. For example, three details with one null give two
                    // rows.
                    if (skuDetails != null) {
                        storeItemList.add(new StoreItem(skuDetails, null));
                    }
                }
                // Reached when the list was empty or held only nulls, which shows
                // store_status_empty in place of the list.
                if (storeItemList.isEmpty()) {
                    showEmptyMessage(R.string.store_status_empty);
                } else {
                    // set list items
                    adapter.setItems(storeItemList);
                    showList();
                }
                // Runs only on the OK branch, after the list or empty message is in place.
                PGApp.getProjectManager().refresh();
            }
        }
    };

    /**
     * Set by an item tap and cleared only in onPurchaseFlowFinished; while it is true, further
     * taps are ignored.
     */
    private boolean purchaseInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class posts the ad load here; that load runs after this whole method, including
        // setContentView.
        super.onCreate(savedInstanceState);

        // setup view
        setContentView(R.layout.activity_store_v2);

        // get ui references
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
        // Created before loadSkuDetails, so the response callback always has an adapter to fill.
        adapter = new StoreItemAdapter();

        // setup ui widgets
        storeList = (RecyclerView) findViewById(R.id.list_view_store_item);
        storeList.setAdapter(adapter);
        storeList.setLayoutManager(new LinearLayoutManager(this));

        // Created once here but registered only in onStart.
        purchaseListener = new BillingPurchaseListener();

        // Requested last because the callback touches storeList, loadingBar, emptyView and
        // adapter, which must exist by then.
        loadSkuDetails();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removal in onStop, so the adapter only hears purchase updates while the
        // screen is visible.
        PGApp.getProjectManager().addListener(purchaseListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        PGApp.getProjectManager().removeListener(purchaseListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result before passing it to the superclass; nothing else handles it here.
        AppUtils.Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request SKU Details to Google Play
     */
    private void loadSkuDetails() {
        // The product ids come from BillingConfig; the answer arrives asynchronously in
        // skuDetailsListener.
        PGApp.getProjectManager().querySkuDetails(BillingConfig.getSkuList(), skuDetailsListener);
    }

    /**
     * Hides both the list and the spinner so only the message remains visible; also used for setup
     * failure.
     */
    private void showEmptyMessage(final int stringResId) {
        storeList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyText.setText(stringResId);
    }

    /**
     * The spinner is hidden only here or in showEmptyMessage, so it stays up until one of them
     * runs.
     */
    private void showList() {
        storeList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Get this activity
     * @return Activity
     */
    private Activity getActivity() {
        return this;
    }

    @Override
    protected String getScreenName() {
        // Gives analytics a fixed name instead of the class name the base class would use.
        return "Store";
    }

    /**
     * Adapter class for Store item listing
     */
    private class StoreItemAdapter extends RecyclerView.Adapter<StoreItemViewHolder> {

        /**
         * Null until the first successful SKU response; getItemCount treats null as zero rows.
         */
        private List<StoreItem> items;

        /**
         * Update items
         * @param items
         */
        public void setItems(List<StoreItem> items) {
            this.items = items;
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public StoreItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Create new ViewHolder for the item
         * @param parent
         * @param viewType
         * @return
         */
        public StoreItemViewHolder createHolder(ViewGroup parent, int viewType) {
            final View view = inflateItemView(parent, viewType);
            final StoreItemViewHolder holder = newHolder(view);
            return holder;
        }

        private View inflateItemView(ViewGroup parent, int viewType) {

            @LayoutRes final int layoutRes = R.layout.adapter_store_item;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return inflater.inflate(layoutRes, parent, false);
        }

        /**
         * Create and return new {@link RecyclerView.ViewHolder}
         * @param parent
         * @return
         */
        private StoreItemViewHolder newHolder(View parent) {
            return new StoreItemViewHolder(parent);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so an item's id changes if its place in the list
            // changes.
            return position;
        }

        /**
         * Get item from position
         * @param position Position corresponding to the item
         * @return {@code StoreItem} corresponding to the position
         */
        public StoreItem getItem(int position) {
            // Only reached after getItemCount reported rows, so items is non-null. A position past
            // the end yields null, which updateHolder skips.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public void onBindViewHolder(StoreItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Bind information to {@code StoreItemViewHolder}
         * @param holder
         * @param position
         */
        public void bindItem(StoreItemViewHolder holder, int position) {
            // Passes null payloads, which makes bindDetails always do a full bind.
            updateHolder(holder, position, null);
        }

        /**
         * Update information of {@code StoreItemViewHolder}
         * @param holder
         * @param position
         * @param payloads
         */
        private void updateHolder(final StoreItemViewHolder holder,
                                  final int position,
                                  final List<Object> payloads
        ) {
            final StoreItem item = getItem(position);

            if (item != null) {
                // A null or empty payload list means a full bind. A non-empty one skips text
                // rebinding but still refreshes tags and the click listener.
                final boolean hasPayloads = payloads != null && !payloads.isEmpty();

                bindPosition(holder, position);
                bindDetails(holder, item, hasPayloads);

                // A fresh listener is set on each bind so the tap acts on the item now shown in
                // this recycled view.
                holder.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a flow is running or when the item already has a
                        // Purchase.
                        if (!purchaseInProgress && !item.isPurchased()) {
                            purchaseInProgress = true;
                            // Send IAP_Viewed Event
                            Analytics.logEvent("IAP_Viewed");

                            // Passes the activity itself, since the purchase flow is launched from
                            // an activity.
                            PGApp.getProjectManager().launchPurchaseFlow(StoreActivityV3.this, item.getSkuDetails());
                        }
                    }
                });
            }
        }

        private void bindDetails(final StoreItemViewHolder holder,
                                 final StoreItem item,
                                 final boolean partialUpdate
        ) {
            if (item != null && !partialUpdate) {
                final SkuDetails details = item.getSkuDetails();
                final String description = details.getDescription();
                final String price = details.getPrice();
                String title = details.getTitle();
                // Cuts the title at its first '('. For example, "Pack A (Extra)" becomes "Pack A "
                // with the trailing space kept; a title without '(' is unchanged.
                int parenIndex = title.indexOf('(');
                if (parenIndex >= 0) {
                    title = title.substring(0, parenIndex);
                }
                holder.bind(title, description, price, item.isPurchased());
            }
        }

        private void bindPosition(final StoreItemViewHolder holder, final int position) {
            // Stores the position and the holder on the item view so code holding only the view
            // can look them up.
            holder.setTag(R.id.ID_VIEW_HOLDER_POS, position);
            holder.setTag(R.id.ID_VIEW_HOLDER, holder);
        }

        /**
         * Call-back method. Called by BillingPurchaseListener when purchase state changed
         * @param purchase Purchase detail
         */
        public void onPurchaseUpdated(final Purchase purchase) {
            // Purchases that arrive before the SKU list has loaded find no rows and are not kept.
            if (items == null)
                return;

            for (StoreItem item : items) {
                // Matches by SKU string; only the first matching row is updated, then the loop
                // stops.
                if(item.getSkuDetails().getSku().equals(purchase.getSku())) {
                    item.setPurchase(purchase);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Custom viewHolder class for Store item.
     */
    private class StoreItemViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleView;
        TextView descriptionView;
        TextView priceView;
        View buyNowMark;
        View purchasedMark;

        public StoreItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.store_item_title);
            descriptionView = (TextView)itemView.findViewById(R.id.store_item_description);
            priceView = (TextView)itemView.findViewById(R.id.store_item_price);
            buyNowMark = itemView.findViewById(R.id.buynow_mark);
            purchasedMark = itemView.findViewById(R.id.purchased_mark);
            imageView = (ImageView)itemView.findViewById(R.id.image);
        }

        /**
         * Bind information
         * @param title Title of IAP item
         * @param description Description of IAP item
         * @param price Price of IAP item
         * @param isPurchased Is this IAP item is purchased
         */
        public void bind(String title, String description, String price, boolean isPurchased) {
            descriptionView.setText(description);
            priceView.setText(price);
            titleView.setText(title);

            // Every row loads the same bundled asset image, whatever the item. The request is tied
            // to the activity through Glide.with.
            Glide.with(getActivity())
                    .load(Uri.parse("file:///android_asset/images/moment1.jpg"))
                    .into(imageView);

            // Exactly one of the two marks is visible, chosen by the purchased state.
            if (isPurchased) {
                buyNowMark.setVisibility(View.GONE);
                purchasedMark.setVisibility(View.VISIBLE);
            } else {
                buyNowMark.setVisibility(View.VISIBLE);
                purchasedMark.setVisibility(View.GONE);
            }
        }

        public void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        public void setTag(int key, Object object) {
            itemView.setTag(key, object);

        }
    }

    /**
     * Custom class for holding store item info
     */
    private class StoreItem {
        private SkuDetails skuDetails;
        private Purchase purchase;

        public StoreItem(SkuDetails skuDetails, Purchase purchase) {
            this.skuDetails = skuDetails;
            this.purchase = purchase;
        }

        public SkuDetails getSkuDetails() {
            return skuDetails;
        }

        /**
         * An item counts as purchased exactly when a Purchase object is attached.
         */
        public boolean isPurchased() {
            return purchase != null;
        }

        public void setPurchase(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    private class BillingPurchaseListener implements ProjectStore.BillingListener {

        @Override
        public void onSetupFinished(boolean success) {
            if (isActivityDestroyed())
                return;

            if (!success) {
                // Oh noes, there was a problem.
                AppUtils.Logger.debug(TAG, "Problem setting up In-app Billing: " + success);
                // Replaces any list with the connection-failure message.
                showEmptyMessage(R.string.store_status_failed_to_connect);
            }
        }

        @Override
        public void onPurchaseFlowFinished(final int responseCode, final List<Purchase> purchases) {
            // Cleared before the response code is checked, so success, cancel and error all allow
            // new taps.
            purchaseInProgress = false;

            if (responseCode == BillingClient.BillingResponse.OK) {
                // sucessfully finished
                Analytics.logEvent("IAP_Purchased");
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                Log.i(TAG, "onPurchaseFlowFinished() - user cancelled the purchase flow - skipping");
            } else {
                // error
                Log.w(TAG, "onPurchaseFlowFinished() got unknown resultCode: " + responseCode);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Skips updates once the activity is destroyed; otherwise each purchase is matched to
            // its row by SKU.
            if (isActivityDestroyed())
                return;

            // update purchased state
            for (Purchase p : purchases) {
                adapter.onPurchaseUpdated(p);
            }
        }
    }
}
