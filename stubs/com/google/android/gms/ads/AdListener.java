// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.AdListener:
// the callbacks the app overrides. Not served here; the stand-in ads never fill.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
