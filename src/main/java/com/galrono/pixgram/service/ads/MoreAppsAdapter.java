/*
 * Binds a single FeaturedApp into MoreAppViewHolder items, using the Glide request manager kept by
 * the base adapter. createView inflates the item layout for these holders.
 */
package com.galrono.pixgram.service.ads;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.galrono.pixgram.service.featuredapp.FeaturedApp;
import com.vlog.makers.R;

public class MoreAppsAdapter extends BaseNativeAdAdapter {

    /**
     * The featured app that every MoreAppViewHolder is bound to.
     */
    private FeaturedApp adManager;

    public MoreAppsAdapter(FeaturedApp adManager, RequestManager glideRequestManager) {
        super(glideRequestManager);
        this.adManager = adManager;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders of other types are left untouched, and every position binds the same app.
        if(viewHolder instanceof MoreAppViewHolder){
            MoreAppViewHolder holder = (MoreAppViewHolder) viewHolder;
            holder.bind(adManager, getGlideRequestManager());
        }
    }

    public static View createView(ViewGroup container){
        // attachToRoot is false: the container only supplies layout params, and the caller adds
        // the view.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.adapter_more_our_apps, container, false);
    }
}
