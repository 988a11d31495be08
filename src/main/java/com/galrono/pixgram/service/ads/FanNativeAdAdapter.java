/*
 * Binds a Facebook NativeAd into a list row: the row view is inflated through NativeAdBinder, and
 * each bindViewHolder hands the ad, the row and its parent to a new FbNativeAdView. destroy
 * unregisters the ad from its view.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.facebook.ads.NativeAd;

/**
 * A Facebook native ad row of the more-apps list, filled by FbNativeAdView.
 */
public class FanNativeAdAdapter extends BaseNativeAdAdapter {
    private final NativeAd nativeAd;
    private final boolean useMediaView;

    public FanNativeAdAdapter(NativeAd nativeAd, boolean useMediaView, RequestManager glideRequestManager) {
        super(glideRequestManager);
        this.nativeAd = nativeAd;
        this.useMediaView = useMediaView;
    }

    public static View inflateView(ViewGroup parent) {
        return NativeAdBinder.inflateView(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are ignored.
        if (holder instanceof FanNativeAdViewHolder) {
            View view = holder.itemView;
            Context ctx = view.getContext();
            // Unwraps ContextWrapper layers until the activity is reached, because the view's
            // context can be a wrapper around the activity rather than the activity itself.
            while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper)
                ctx = ((ContextWrapper) ctx).getBaseContext();
            new FbNativeAdView(nativeAd, useMediaView).bindView((Activity) ctx, view,
                    (ViewGroup) view.getParent(), true);
        }
    }

    @Override
    public void destroy() {
        nativeAd.unregisterView();
    }
}
