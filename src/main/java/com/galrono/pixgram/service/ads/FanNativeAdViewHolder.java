/*
 * Plain RecyclerView holder that marks Facebook native ad rows; the private constructor makes
 * create the only way to build one.
 */
package com.galrono.pixgram.service.ads;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a Facebook native ad row in the more-apps list.
 */
public class FanNativeAdViewHolder extends RecyclerView.ViewHolder {

    private FanNativeAdViewHolder(View itemView) {
        super(itemView);
    }

    public static FanNativeAdViewHolder create(View view) {
        return new FanNativeAdViewHolder(view);
    }
}
