/*
 * Fills a native ad layout from a Facebook NativeAd and registers its clickable parts with the ad
 * SDK. bindView gets a ViewHolder through the base binder, then sets the text, icon, sponsored
 * label and star rating. It shows the cover either as an image loaded with Glide or as a
 * MediaView, which is created only once the media container has been laid out with a nonzero size.
 * Each rebind first removes the previous MediaView and AdChoices view, so reused layouts don't
 * pile them up. releaseView is the static counterpart used when a page is torn down, and it
 * destroys any MediaView the holder's container still holds.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.vlog.makers.R;

import java.util.Arrays;

public class FbNativeAdView extends NativeAdBinder {

    private NativeAd nativeAd;
    private int unusedIndex = 0;
    /**
     * When true, the cover is a Facebook MediaView added after layout; when false, the cover image
     * URL is loaded into holder.image with Glide.
     */
    private boolean useFbMediaView = false;
    /**
     * Tag placed on the AdChoices view so a later bind can find it in the placeholder and replace
     * it.
     */
    private String adChoicesTag = "AdChoicesView";

    public FbNativeAdView(NativeAd nativeAd, boolean useFbMediaView) {
        this.nativeAd = nativeAd;
        this.useFbMediaView = useFbMediaView;
    }

    /**
     * Populate the Ad view with the native ad's data.
     */
    public View bindView(final Activity activity, View nativeAdView, ViewGroup container, boolean showSponsored) {
        // Detach this ad from any view it was registered with earlier; it is registered again with
        // the rebound view further down.
        nativeAd.unregisterView();
        //Create native UI using the ad metadata.
        final View adView = bindView(activity, nativeAdView);
        // The base bindView is expected to leave a ViewHolder under the ID_VIEW_HOLDER tag, and
        // every field used below is read from it.
        final ViewHolder holder = (ViewHolder) adView.getTag(R.id.ID_VIEW_HOLDER);

        // Set the Text.
        holder.socialContext.setText(nativeAd.getAdSocialContext());
        holder.socialContext.setVisibility(View.VISIBLE);
        holder.callToAction.setText(nativeAd.getAdCallToAction());
        holder.callToAction.setVisibility(View.VISIBLE);
        holder.title.setText(nativeAd.getAdTitle());
        holder.title.setVisibility(View.VISIBLE);
        holder.body.setText(nativeAd.getAdBody());
        holder.body.setVisibility(View.VISIBLE);
        // A fixed three-line body gives every card the same body height whatever the length of the
        // ad text.
        holder.body.setLines(3);

        holder.subInfoGroup.setVisibility(View.VISIBLE);
        holder.sponsored.setText(activity.getString(R.string.native_ad_sponsored));
        // GONE rather than INVISIBLE, so a hidden label takes no space in the layout.
        holder.sponsored.setVisibility(showSponsored ? View.VISIBLE : View.GONE);

        // Download and display the ad icon.
        final NativeAd.Image adIcon = nativeAd.getAdIcon();
        // Loaded with the application context, so the request is not tied to the activity's
        // lifecycle.
        Glide.with(PGApp.getInstance())
                .load(adIcon.getUrl()).into(holder.icon);
        holder.icon.setVisibility(View.VISIBLE);


        // Remove any previous media view, then show the cover image or a media view.
        removeCoverMediaView(holder.mediaContainer);
        if (!useFbMediaView) {

                final NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                Glide.with(PGApp.getInstance())
                        .load(adCoverImage.getUrl()).into(holder.image);
                holder.image.setVisibility(View.VISIBLE);

        }else{
            // The media container has no size until layout is done,
            // so wait until it is measured before adding the media view
            holder.image.setVisibility(View.GONE);
            // Pre-draw runs before each frame, and returning true lets the frame draw. The
            // listener stays registered until the container reports a nonzero width and height,
            // then removes itself, so the MediaView is built once per bind.
            holder.mediaContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final ViewTreeObserver vto = holder.mediaContainer.getViewTreeObserver();
                    // A dead observer or a zero dimension means waiting for the next frame and
                    // trying again.
                    if (!vto.isAlive() || holder.mediaContainer.getWidth() == 0 || holder.mediaContainer.getHeight() == 0) {
                        return true;
                    }
                    vto.removeOnPreDrawListener(this);
                    MediaView mv = createCoverMediaView(nativeAd, activity, holder.mediaContainer);
                    // Registers the clickable views again, now including the MediaView, which did
                    // not exist when the earlier registration ran.
                    nativeAd.registerViewForInteraction(adView, java.util.Arrays.asList(holder.callToAction, (View)holder.image, holder.icon, holder.title, mv));
                    return true;
                }
            });
        }
        holder.imageLayout.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);

        // Set star rating
        NativeAd.Rating r = nativeAd.getAdStarRating();
        // The rating is optional. For example, scale 5.0 and value 4.3 gives 5 stars with 4.3
        // filled; with no rating the bar is removed from the layout.
        if (r != null) {
            holder.starRating.setVisibility(View.VISIBLE);
            holder.starRating.setNumStars((int) r.getScale());
            holder.starRating.setRating((float) r.getValue());
        } else {
            holder.starRating.setVisibility(View.GONE);
        }

        // Setup click listener.
        clearClickListeners(adView);
        // Only these four views start ad clicks. The cast to View makes asList build a List<View>
        // from the mixed widget types.
        nativeAd.registerViewForInteraction(adView, java.util.Arrays.asList(holder.callToAction, (View)holder.image, holder.icon, holder.title));

        // add ads choice view
        addAdChoicesView(adView);

        return adView;
    }

    /**
     * Builds a MediaView sized to the container's measured width and height, so it must run after
     * layout. The fixed id lets removeCoverMediaView find it on the next bind.
     */
    private MediaView createCoverMediaView(NativeAd nativeAd, Activity activity, ViewGroup mediaContainer){
        int w = mediaContainer.getWidth();
        int h = mediaContainer.getHeight();
        AppUtils.Logger.debug("FAN", String.format("mediaview size %d %d", w, h));
        MediaView mediaView = new MediaView(activity);
        mediaView.setId(R.id.ID_FB_MEDIA_VIEW);
        mediaView.setAutoplay(false);
        nativeAd.getAdCoverImage();
        mediaView.setNativeAd(nativeAd);
        mediaView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        mediaView.setGravity(Gravity.CENTER);

        // add to container
        mediaContainer.addView(mediaView);
        return mediaView;
    }

    /**
     * Destroys the MediaView before detaching it; does nothing if the container holds none.
     */
    private static void removeCoverMediaView(ViewGroup mediaContainer){
        MediaView prevMediaView = (MediaView) mediaContainer.findViewById(R.id.ID_FB_MEDIA_VIEW);
        if(prevMediaView!=null) {
            prevMediaView.destroy();
            mediaContainer.removeView(prevMediaView);
        }
    }

    private void addAdChoicesView(View nativeAdView){
        // The placeholder must be a LinearLayout, or this cast throws ClassCastException.
        LinearLayout adChoicesParent = (LinearLayout) nativeAdView.findViewById(R.id.ad_logo_place_holder);
        // Clear old adChoicesView if it's exist
        View oldAdChoices = adChoicesParent.findViewWithTag(adChoicesTag);
        if(oldAdChoices!=null)
            adChoicesParent.removeView(oldAdChoices);

        AdChoicesView adChoicesView = new AdChoicesView(nativeAdView.getContext(), nativeAd, true);
        adChoicesView.setTag(adChoicesTag);
        adChoicesParent.addView(adChoicesView);
    }

    /**
     * Called when an ad page is discarded. A view that was never bound has no holder tag and is
     * left alone.
     */
    public static void releaseView(View nativeAdView){
        ViewHolder holder = (ViewHolder) nativeAdView.getTag(R.id.ID_VIEW_HOLDER);
        if (holder != null) {
            removeCoverMediaView(holder.mediaContainer);
        }
    }

}
