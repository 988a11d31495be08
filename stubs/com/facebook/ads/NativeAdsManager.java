// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), with the members the app calls.
// The served audience-network-sdk 5.1.0 neither has the 4.x API the code calls nor loads on the JVM
// (its class files fail verification), so no ad ever fills here.
// loadAds() answers onAdError(AdError.NO_FILL) on the main thread; no ad is ever held.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdError(AdError.NO_FILL);
            }
        });
    }

    /**
     * Always 0, and nextNativeAd is always null, where the real manager hands out the ads it
     * loaded.
     */
    public int getUniqueNativeAdCount() {
        return 0;
    }

    public NativeAd nextNativeAd() {
        return null;
    }
}
