/*
 * Keeps a buffer of preloaded native express ad views and reports through AdErrorListener when a
 * batch request finishes. loadAds starts a batch of preloadCount views only when no batch is in
 * flight and the buffer is short, and queues each caller's listener. Each view's load or failure
 * callback bumps a counter, and checkLoadComplete releases all queued listeners once every view
 * has answered. A main-looper timeout releases them early with an error if the batch stalls.
 * takeAds hands out a copy of the buffer and can empty it, and buffered ads older than the expiry
 * are cleared at the next load.
 */
package com.galrono.pixgram.service.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NativeAdsManager2 {
    private static final String TAG = AdManager.TAG;

    private final AdManager adManager;
    private final String adUnitId;
    private final int preloadCount;
    /**
     * Buffered ads older than this are dropped by the next loadAds call that finds no batch in
     * flight.
     */
    private final long adExpiryMs = 1000 * 60 * 30L; // 30 min
    private final long requestTimeoutMs = 15000L; // 15 s
    private final long preloadIntervalMs = 30000L; // 30 s
    private boolean enabled;
    /**
     * Holds only views whose onAdLoaded fired; filled by the callbacks and emptied by clearAds.
     */
    private List<NativeExpressAdView> nativeAds = new ArrayList<>();
    /**
     * Listeners waiting on the current batch; each is called once and removed when the batch
     * completes or times out.
     */
    private Queue<AdErrorListener> pendingListeners = new LinkedList<>();
    private AdLoadTimer loadTimer = new AdLoadTimer();
    private Handler handler;
    /**
     * True from batch start until every view answers or the timeout fires; it stops a second batch
     * from starting meanwhile.
     */
    private boolean requesting;
    /**
     * Count of views in the current batch that reported success or failure; reset when a batch
     * starts.
     */
    private int loadedCount = 0;

    public NativeAdsManager2(AdManager manager, String adId, int nativePreloadNum, boolean enabled) {
        adManager = manager;
        adUnitId = adId;
        preloadCount = nativePreloadNum;
        this.enabled = enabled;
        // The timeout is posted to the main looper, so it runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        requesting = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * A null listener is not queued, so it never hears the batch result.
     */
    private void addListener(AdErrorListener l) {
        if (l != null) {
            pendingListeners.add(l);
        }
    }

    /**
     * Drains the queue so every waiting listener hears the result once; a null message means the
     * buffer holds ads.
     */
    private void failPendingListeners(String errMsg) {
        while (true) {
            AdErrorListener l = pendingListeners.poll();
            if (l == null) {
                break;
            }
            l.onError(errMsg);
        }
    }

    /*
     1) If not ready and not requesting, start requesting and queue the listener
     2) If not ready and in requesting, only queue the listener
     3) If ready, notify the listener at once with no error
    */
    public void loadAds(AdSize size, AdErrorListener l) {
        if (this.adManager.isAdsEnabled() && isEnabled()) {
            // Skipped while a batch is in flight, so ads arriving from it are not wiped mid-load.
            if (!requesting && loadTimer.hasLoaded() && loadTimer.isExpired(adExpiryMs)) { // Check expiration
                AppUtils.Logger.debug(TAG,"ad expired, clear and restart");
                clearAds();
            }
            // A full buffer counts as ready: the listener gets onError(null) at once. E.g.
            // preloadCount 3 with 3 buffered ads makes no request.
            if (nativeAds.size() >= preloadCount) { // Check buffer
                if (l != null) {
                    l.onError(null);
                }
                AppUtils.Logger.debug(TAG, String.format("Not load again, mNativeAdsLoaded.size:%d", nativeAds.size()));
            } else {
                addListener(l);
                // Only the first caller starts a batch; later callers wait in the queue for the
                // same result.
                if (!requesting) { // Check requesting status, probably in middle of loading ads
                    requesting = true;
                    AppUtils.Logger.debug(TAG, "mNativeAdsManager.loadAds()");
                    // The counter is reset before the timeout is armed, and removing any earlier
                    // timeout keeps only one pending.
                    loadedCount = 0;
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, requestTimeoutMs);
                    // Always requests preloadCount new views even when some ads are buffered, so
                    // the buffer can end up larger than preloadCount.
                    for (int i = 0; i < preloadCount; ++i) {
                        final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(PGApp.getInstance());
                        nativeExpressAdView.setAdSize(size);
                        nativeExpressAdView.setAdUnitId(adUnitId);
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Each view's success or failure increments loadedCount once, so the batch
                        // completes after preloadCount answers.
                        nativeExpressAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                                // Code to be executed when an ad opens an overlay that
                                // covers the screen.
                                super.onAdOpened();
                                AppUtils.Logger.debug(TAG, String.format("onAdOpened 0x%08X", nativeExpressAdView.hashCode()));
                                Analytics.logEvent("Ad_clicked");
                                Analytics.logEvent("Ad_Native_Express_Clicked");
                            }

                            @Override
                            public void onAdLeftApplication() {
                                // Code to be executed when the user has left the app.
                                super.onAdLeftApplication();
                                AppUtils.Logger.debug(TAG, String.format("onAdLeftApplication 0x%08X", nativeExpressAdView.hashCode()));
                            }

                            @Override
                            public void onAdClosed() {
                                // Code to be executed when the user is about to return
                                // to the app after tapping on an ad.
                                super.onAdClosed();
                                AppUtils.Logger.debug(TAG, String.format("onAdClosed 0x%08X", nativeExpressAdView.hashCode()));
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Code to be executed when an ad request fails.
                                super.onAdFailedToLoad(errorCode);
                                AppUtils.Logger.debug(TAG, String.format("onAdFailedToLoad %d 0x%08X", errorCode, nativeExpressAdView.hashCode()));
                                ++loadedCount;
                                checkLoadComplete();
                            }

                            @Override
                            public void onAdLoaded() {
                                // Code to be executed when an ad finishes loading.
                                super.onAdLoaded();
                                AppUtils.Logger.debug(TAG, String.format("onAdLoaded 0x%08X", nativeExpressAdView.hashCode()));
                                Analytics.logEvent("Ad_Impressed");
                                Analytics.logEvent("Ad_Native_Express_Impressed");
                                // Only loaded views enter the buffer; failed views are not kept.
                                nativeAds.add(nativeExpressAdView);
                                ++loadedCount;
                                checkLoadComplete();
                            }
                        });
                        AppUtils.Logger.debug(TAG, String.format("loadAd 0x%08X", nativeExpressAdView.hashCode()));
                        nativeExpressAdView.loadAd(builder.build());
                    }
                } else {
                    AppUtils.Logger.debug(TAG, String.format("Not load again, mIsRequesting:%b", requesting));
                }
            }
        } else {
            // Ads are off either app-wide or for this manager; the listener gets an error and no
            // request is made.
            if (l != null) {
                l.onError("Ads are not enabled.");
            }
        }
    }

    /**
     * Runs after each view reports. E.g. preloadCount 3 with 2 loaded and 1 failed: on the third
     * answer the timeout is cancelled, the timer marked and listeners get null; if the buffer is
     * still empty they get an error message instead.
     */
    private void checkLoadComplete() {
        if (loadedCount >= preloadCount) {
            handler.removeCallbacks(timeoutRunnable);
            requesting = false;
            String errMsg = null;
            if (nativeAds.isEmpty()) {
                errMsg = "failed to load native ad, no err message";
            } else {
                // Restarts the expiry clock whenever the buffer holds any ad, including ones left
                // from earlier batches.
                loadTimer.markLoaded();
            }
            failPendingListeners(errMsg);
        }
    }

    /**
     * Returns a new list that stays valid after the buffer is cleared; an empty buffer yields an
     * empty list. With clear true the buffer is emptied but the expiry time is left unchanged.
     */
    public List<NativeExpressAdView> takeAds(boolean clear) {
        List<NativeExpressAdView> ads = new ArrayList<>();
        if (!nativeAds.isEmpty()) {
            ads = new ArrayList<>(nativeAds);
            if (clear) {
                clearAds();
            }
        }
        return ads;
    }

    /**
     * Copies the argument when it is the buffer itself, since removing from an ArrayList while
     * iterating it would throw ConcurrentModificationException.
     */
    private void removeAds(List<NativeExpressAdView> ads) {
        if (ads == nativeAds) {
            ads = new ArrayList<>(nativeAds);
        }
        for (NativeExpressAdView ad : ads) {
            nativeAds.remove(ad);
        }
    }

    private void clearAds() {
        removeAds(new ArrayList<>(nativeAds));
    }

    /**
     * Fires requestTimeoutMs after a batch starts unless checkLoadComplete cancelled it; it ends
     * the batch with an error but leaves loadedCount and views still loading as they are.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A false flag means the batch already completed, so listeners are not notified twice.
            if (requesting) {
                requesting = false;
                String errMsg = "NativeAdsManager request timeout";
                NativeAdsManager2.this.failPendingListeners(errMsg);
                AppUtils.Logger.debug(TAG, String.format("%s, %d ms", errMsg, requestTimeoutMs));
            }
        }
    };
}
