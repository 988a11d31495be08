/*
 * Inflates the more-apps row layout and caches its child views in a ViewHolder stored as a view
 * tag, so later binds of the same row skip findViewById. Subclasses call bindView to get a row
 * with its holder in place, and clearClickListeners to remove the click and touch handlers from a
 * row and all of its descendants.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.vlog.makers.R;

/**
 * The native ad row: inflates it when no view is given and keeps its views in a ViewHolder tagged
 * under R.id.ID_VIEW_HOLDER. FbNativeAdView fills it from a Facebook ad.
 */
public abstract class NativeAdBinder {

    /**
     * Lookups of the row's child views; an id that is absent from the inflated layout leaves its
     * field null.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView body;
        public TextView sponsored;
        public TextView socialContext;
        public TextView callToAction;
        public ImageView icon;
        public ImageView image;
        public ViewGroup imageLayout;
        public ViewGroup subInfoGroup;
        public ProgressBar progress;
        public ViewGroup mediaContainer;
        public RatingBar starRating;

        ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.nativeAdTitle);
            body = (TextView) v.findViewById(R.id.nativeAdBody);
            sponsored = (TextView) v.findViewById(R.id.nativeAdSponsored);
            socialContext = (TextView) v.findViewById(R.id.nativeAdSocialContext);
            callToAction = (TextView) v.findViewById(R.id.nativeAdCallToAction);
            icon = (ImageView) v.findViewById(R.id.nativeAdIcon);
            image = (ImageView) v.findViewById(R.id.nativeAdImage);
            imageLayout = (ViewGroup) v.findViewById(R.id.nativeAdImageLayout);
            subInfoGroup = (ViewGroup) v.findViewById(R.id.nativeAdSubInfoGroup);
            progress = (ProgressBar) v.findViewById(R.id.adimage_progress_loading);
            mediaContainer = (ViewGroup) v.findViewById(R.id.natveAdMediaViewContainer);
            starRating = (RatingBar) v.findViewById(R.id.nativeAdStarRating);
        }
    }

    public static View inflateView(ViewGroup parent) {
        // With attachToRoot false, the parent supplies layout params without the row being added
        // to it; the list adds the row later.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_more_our_apps, parent, false);
    }

    /** Returns nativeAdView, or a newly inflated row when it is null, with its ViewHolder tag set. */
    public View bindView(Activity activity, View nativeAdView) {
        View view = nativeAdView;
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_more_our_apps, null, false);
        // The instanceof check also covers a missing tag, so a reused row keeps its holder and a
        // new row gets exactly one.
        if (!(view.getTag(R.id.ID_VIEW_HOLDER) instanceof ViewHolder))
            view.setTag(R.id.ID_VIEW_HOLDER, new ViewHolder(view));
        return view;
    }

    /** Clears the click and touch listeners of the view and all its children. */
    protected void clearClickListeners(View view) {
        // The recursion visits every descendant depth-first; a leaf view only has its own two
        // listeners cleared.
        view.setOnClickListener(null);
        view.setOnTouchListener(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearClickListeners(group.getChildAt(i));
            }
        }
    }
}
