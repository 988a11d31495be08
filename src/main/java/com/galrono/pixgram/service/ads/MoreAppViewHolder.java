/*
 * Shows one featured app in the same item layout that native ads use. Views are looked up once in
 * the constructor and reused on every bind. bind fills the title, sponsored label, icon and
 * description in the device locale, and hides the ad-only parts such as the cover, rating and
 * call-to-action. It then makes every view in the item open the app's store URL and log a click
 * event.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galrono.analytics.Analytics;
import com.galrono.common.AppContext;
import com.galrono.pixgram.service.featuredapp.FeaturedApp;
import com.vlog.makers.R;

import java.util.Locale;

public class MoreAppViewHolder extends RecyclerView.ViewHolder {

    /**
     * Root of the item, where the recursive listener walks in bind start.
     */
    private View itemRoot;

    private TextView titleView;
    private TextView sponsoredView;
    private TextView bodyView;
    private ImageView iconView;
    private ViewGroup imageLayout;
    private ProgressBar loadingProgress;
    private ViewGroup mediaContainer;
    private ImageView coverImageView;
    private ViewGroup subInfoGroup;
    private TextView socialContextView;
    private Button callToActionButton;
    private RatingBar ratingBar;

    public MoreAppViewHolder(View itemView) {
        super(itemView);
        itemRoot = itemView;
        bindViews(itemView);
    }

    /**
     * All ids come from the shared native ad layout; an id that is absent from the inflated layout
     * leaves its field null.
     */
    private void bindViews(View v){
        titleView = (TextView)v.findViewById(R.id.nativeAdTitle);
        sponsoredView = (TextView)v.findViewById(R.id.nativeAdSponsored);
        bodyView = (TextView)v.findViewById(R.id.nativeAdBody);
        iconView = (ImageView) v.findViewById(R.id.nativeAdIcon);
        imageLayout = (ViewGroup)v.findViewById(R.id.nativeAdImageLayout);
        loadingProgress = (ProgressBar) v.findViewById(R.id.adimage_progress_loading);
        mediaContainer = (ViewGroup)v.findViewById(R.id.natveAdMediaViewContainer);
        coverImageView = (ImageView)v.findViewById(R.id.nativeAdImage);
        subInfoGroup = (ViewGroup)v.findViewById(R.id.nativeAdSubInfoGroup);
        socialContextView = (TextView)v.findViewById(R.id.nativeAdSocialContext);
        callToActionButton = (Button)v.findViewById(R.id.nativeAdCallToAction);
        ratingBar = (RatingBar)v.findViewById(R.id.nativeAdStarRating);
    }

    public void bind(final FeaturedApp app, final RequestManager glideRequestManager){
        Context context = AppContext.getContext();
        // The application's configured locale picks the localized name and description.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        this.titleView.setText(app.getName(currentLocale));
        this.sponsoredView.setText(context.getString(R.string.native_ad_sponsored_galrono));
        subInfoGroup.setVisibility(View.GONE);

        // A positive resource id means a bundled logo exists, and it serves both as the
        // placeholder while loading and as the fallback on error. A value of 0 or less loads the
        // URL with no fallback.
        int defaultIconResId = app.getLogoResId(context);
        if(defaultIconResId>0) {
            // SOURCE caches the downloaded original rather than the resized result.
            glideRequestManager.load(app.getIconUrl()).placeholder(defaultIconResId)
                    .error(defaultIconResId).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iconView);
        }else {
            glideRequestManager.load(app.getIconUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iconView);
        }
        bodyView.setText(app.getDescription(currentLocale));
        // Fixes the body height at exactly two lines.
        bodyView.setLines(2);

        // These views belong to real ads; a featured app shows only its title, label, icon and
        // body.
        imageLayout.setVisibility(View.GONE);
        coverImageView.setVisibility(View.GONE);
        subInfoGroup.setVisibility(View.GONE);
        socialContextView.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        callToActionButton.setVisibility(View.GONE);

        // clear old click listeners
        clearClickListenersRecursive(itemRoot);
        // The same listener goes on every view in the tree, so a tap anywhere in the item opens
        // the store, including taps on child views that would otherwise take the click themselves.
        setClickListenerRecursive(itemRoot, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl()));
                // Precondition: the item's context must resolve to an Activity, since the result
                // is used with no null check.
                Activity ctx = findActivity(v);
                ctx.startActivity(intent);
                // Log
                Bundle param = new Bundle();
                // The event name is the prefix plus the package name, e.g. package com.example.app
                // gives MORE_APP_CLICK_PREFIX_com.example.app; the bundle is sent empty.
                Analytics.logEventWithParams("MORE_APP_CLICK_PREFIX_"+app.getPackageName(), param);
            }
        });
    }

    /**
     * Walks the wrapper chain, because a view's context may be a ContextWrapper around the
     * Activity; returns null once the chain ends at a non-wrapper.
     */
    private Activity findActivity(View v){
        Context ctx = v.getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity)ctx;
            }
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }
        return null;
    }

    /**
     * Depth-first over the subtree; setting a click listener also makes each view clickable.
     */
    private void setClickListenerRecursive(View v, View.OnClickListener listener){
        v.setOnClickListener(listener);
        if(v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) v;
            for (int i=0; i<vg.getChildCount(); ++i){
                setClickListenerRecursive(vg.getChildAt(i), listener);
            }
        }
    }

    /**
     * clear the click and touch listeners from each view recursively - including the view itself
     */
    protected void clearClickListenersRecursive(View view) {
        // clear itself
        view.setOnClickListener(null);
        // Touch listeners are cleared too, since assigning a new click listener alone would leave
        // them in place.
        view.setOnTouchListener(null);

        // clear children
        if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                // clear child recursively
                clearClickListenersRecursive(viewGroup.getChildAt(i));
            }
        }
    }
}
