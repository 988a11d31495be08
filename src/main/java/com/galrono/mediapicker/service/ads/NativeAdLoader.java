/*
 * Loads a Google native express ad into a fragment's view tree, but only when the app's service
 * reports ads as enabled. loadNativeAd looks for the ad view in the layout and falls back to one
 * the fragment creates. It then attaches a listener and starts a single request. The nested
 * listener shows the view once an ad arrives, records impression and click events to analytics,
 * and logs every callback.
 */
package com.galrono.mediapicker.service.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galrono.analytics.Analytics;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.fragment.BaseFragment;
import com.galrono.mediapicker.util.DebugLogger;
import com.vlog.makers.R;

public class NativeAdLoader {

    /**
     * Does nothing when ads are disabled, or when neither the layout nor the fragment supplies an
     * ad view.
     */
    public static void loadNativeAd(BaseFragment viewFragmentProviding, View root) {
        if (!isAdEnabled()) {
            return;
        }

        NativeExpressAdView nativeAdView = findNativeAdView(viewFragmentProviding, root);
        if (nativeAdView != null) {
            // The listener is attached before loadAd so that it receives the callbacks of this
            // request.
            nativeAdView.setAdListener(new NativeAdListener(nativeAdView));
            AdRequest.Builder builder = new AdRequest.Builder();
            nativeAdView.loadAd(builder.build());
        }
    }

    private static boolean isAdEnabled() {
        return PGAppAccessor.getPixgramService().isEnabled();
    }


    /**
     * Uses the ad view from the layout, or lets the fragment create one when the layout has none.
     */
    private static NativeExpressAdView findNativeAdView(BaseFragment viewFragmentProviding, View root) {
        NativeExpressAdView nativeAdView = (NativeExpressAdView) root.findViewById(R.id.nativeExpressAdView);
        if (nativeAdView == null) {
            nativeAdView = viewFragmentProviding.createAdView(root);
        }
        return nativeAdView;
    }


    /**
     * Holds the ad view so it is made visible only in onAdLoaded. onAdOpened counts a click under
     * two analytics events, and the remaining callbacks just write debug logs.
     */
    private static class NativeAdListener extends AdListener {

        private View adView;

        NativeAdListener(NativeExpressAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Analytics.logEvent("Ad_Impressed");
            Analytics.logEvent("Ad_Native_Express_Impressed");
            adView.setVisibility(View.VISIBLE);
            log("onAdLoaded");
        }

        @Override
        public void onAdOpened() {
            Analytics.logEvent("Ad_clicked");
            Analytics.logEvent("Ad_Native_Express_Clicked");
            log("onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            log("onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            log("onAdClosed");
        }


        private void log(String msg) {
            DebugLogger.log("AdNative", msg);
        }
    }
}
