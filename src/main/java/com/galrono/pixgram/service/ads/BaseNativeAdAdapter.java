/*
 * Base row of the more-apps list: it holds a Glide RequestManager for subclasses and offers empty
 * lifecycle hooks that subclasses override to resume, pause or release what they show.
 */
package com.galrono.pixgram.service.ads;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

/**
 * One row of the more-apps list (a header, an app or an ad): binds itself into its holder and
 * follows the activity's resume, pause and destroy.
 */
public abstract class BaseNativeAdAdapter {
    private final RequestManager glideRequestManager;

    public BaseNativeAdAdapter(RequestManager glideRequestManager) {
        this.glideRequestManager = glideRequestManager;
    }

    public RequestManager getGlideRequestManager() {
        return glideRequestManager;
    }

    /**
     * Receives the holder that the list created for this row.
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, int position);

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
