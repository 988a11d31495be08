/*
 * Adapter for the settings list: fixed header, check and information rows built from string
 * resources, plus a consent row appended when PGApp's AdManager reports canShowAds. Row behaviour
 * is keyed by position. The row at position 1 shows FacebookHelper's profile name and login state,
 * and taps on positions 3 to 6 post the credit, rate, feedback and consent events through
 * EventBusUtils. Check-box changes post a LoginStateEvent. Each row's view type is its
 * PreferenceItem type, which selects one of three layouts.
 */
package com.galrono.pixgram.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.event.preference.CreditEvent;
import com.galrono.pixgram.event.preference.EuContentEvent;
import com.galrono.pixgram.event.preference.FeedbackEvent;
import com.galrono.pixgram.event.preference.LoginStateEvent;
import com.galrono.pixgram.event.preference.RateEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.service.facebook.FacebookHelper;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceAdapter extends RecyclerView.Adapter {

    private ArrayList<PreferenceItem> items = new ArrayList<>();
    /**
     * Six rows in display order; the first argument is the view type (1 header, 2 check, 3
     * information). Names come from PGApp.getAppString, which returns null before PGApp.onCreate.
     * These positions must stay aligned with the fixed positions used in bindSubItem and
     * ItemClickListener.
     */
    private PreferenceItem[] defaultItems = {
            new PreferenceItem(1, PGApp.getAppString(R.string.preferences_social_title), false),
            new PreferenceItem(2, PGApp.getAppString(R.string.preferences_social_network), false),
            new PreferenceItem(1, PGApp.getAppString(R.string.preferences_information_title), false),
            new PreferenceItem(3, PGApp.getAppString(R.string.preferences_information_credit), false),
            new PreferenceItem(3, PGApp.getAppString(R.string.preferences_information_rate_title), false),
            new PreferenceItem(3, PGApp.getAppString(R.string.preferences_information_help_title), false),

    };

    /**
     * Size of the default list (6). It is used to test whether the consent row is already present
     * and as that row's index.
     */
    private final int itemCount = defaultItems.length;

    public PreferenceAdapter() {
        addItems();
    }

    private void addItems(){
        items.addAll(Arrays.asList(defaultItems));
        addConsentItem();
    }

    private boolean isLoggedIn() {
        // Reads the AdManager from PGApp, which is built in PGApp.onCreate.
        return PGApp.getService().canShowAds();
    }

    private boolean isItemCountFull() {
        return items.size() == itemCount;
    }

    /**
     * The consent row is added only while items holds exactly the six defaults and canShowAds is
     * true, so repeated calls add it at most once. With 6 items it is appended at index 6; the
     * size then becomes 7 and later calls do nothing.
     */
    public void addConsentItem() {
        if (isLoggedIn() & isItemCountFull()) {
            items.add(new PreferenceItem(3, PGApp.getAppString(R.string.preferences_information_consent), false));
            notifyItemInserted(itemCount);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PreferenceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PreferenceViewHolder createHolder(ViewGroup parent, int viewType) {

        final View view = inflateItem(parent, viewType);
        PreferenceViewHolder vh = newHolder(view);
        attachListeners(vh);
        return vh;
    }

    private View inflateItem(ViewGroup parent, int viewType) {

        // Types the switch does not match keep this default layout.
        int layoutRes = R.layout.layout_storyboard_grid_item;
        switch (viewType) {
            case 1:         // header
                layoutRes = R.layout.adapter_preference_header_item;
                break;
            case 2:         // check
                layoutRes = R.layout.adapter_preference_check_item;
                break;
            case 3:         // information
                layoutRes = R.layout.adapter_preference_expand_item;
                break;
        }

        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    private PreferenceViewHolder newHolder(View root) {
        PreferenceViewHolder vh = new PreferenceViewHolder(root);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        return getItem(position).type;
    }

    public PreferenceItem getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void bindHolder(PreferenceViewHolder holder, int position) {
        bindItem(holder, position, null);
    }

    private void bindItem(PreferenceViewHolder holder, int position, List<Object> payloads) {
        PreferenceItem item = getItem(position);
        if (item != null) {
            // bindHolder always passes null payloads, so isPartialUpdate is false there and the
            // name is always set.
            boolean isPartialUpdate = payloads != null && !payloads.isEmpty();
            bindTags(holder, position);
            bindName(holder, item.name, isPartialUpdate);
            bindSubItem(holder, position);
        }
    }

    private void bindTags(PreferenceViewHolder holder, int position) {

        holder.setTagValue(R.id.ID_VIEW_HOLDER_POS, position); // bind position
        holder.setTagValue(R.id.ID_VIEW_HOLDER, holder); // bind viewHolder
    }

    private void bindName(PreferenceViewHolder holder, String name, boolean isPartialUpdate) {
        if (name != null && !isPartialUpdate) {
            holder.setName(name);
        }
    }

    private void bindSubItem(PreferenceViewHolder holder, int position) {
        // Position 1 is the social network row in defaultItems. setChecked here calls the check
        // listener when the state changes, which posts a LoginStateEvent.
        if (position == 1) { // social network item
            holder.setSubItemName(FacebookHelper.getProfileName());
            holder.setChecked(FacebookHelper.isLoggedIn());
        }
    }

    /**
     * Listeners are attached once per holder and read their state at event time, so they remain
     * valid after the holder is recycled.
     */
    private void attachListeners(RecyclerView.ViewHolder holder) {

        PreferenceViewHolder pHolder = (PreferenceViewHolder) holder;
        pHolder.setClickListener(new ItemClickListener());
        pHolder.setCheckListener(new CheckChangeListener());
    }

    /**
     * A row of the settings list: type selects the layout and view type, and name is the label
     * text.
     */
    private class PreferenceItem {

        private int type;
        private String name;
        private boolean checked;

        PreferenceItem(int type, String name, boolean checked) {
            this.type = type;
            this.name = name;
            this.checked = checked;
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The position comes from the tag written in bindTags. Positions 0 to 2 (headers and
            // the check row) fall through with no event. Position 6 exists only once the consent
            // row has been added.
            int pos = (int) v.getTag(R.id.ID_VIEW_HOLDER_POS);

            switch (pos) {
                case 3:EventBusUtils.post(new CreditEvent());
                    break;
                case 4:EventBusUtils.post(new RateEvent());
                    break;
                case 5:EventBusUtils.post(new FeedbackEvent());
                    break;
                case 6:EventBusUtils.post(new EuContentEvent());
                    break;
            }
        }
    }

    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The new check state is passed on together with a constant second argument of 1.
            EventBusUtils.post(new LoginStateEvent(isChecked,1));
        }
    }

}
