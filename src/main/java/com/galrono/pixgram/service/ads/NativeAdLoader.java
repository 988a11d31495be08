/*
 * Buffers Facebook native ads fetched through a NativeAdsManager and hands them out on request.
 * loadAds runs at most one request at a time, guarded by isRequesting, a main-thread timeout and a
 * throttle that refuses new requests shortly after a successful load. Callers waiting on a request
 * are queued, and each is notified once when that request succeeds, fails or times out.
 * getNativeAds takes ads from the buffer, or straight from the manager when the buffer is empty,
 * and drops buffered ads once requestThrottle reports expiryMs has passed. Every ad handed out
 * gets an impression listener that logs analytics.
 */
package com.galrono.pixgram.service.ads;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NativeAdLoader {
    private final AdManager adManager;
    private final String adId;
    /**
     * Created with the preload count as the number of ads to request per load.
     */
    private NativeAdsManager nativeAdsManager;
    private Handler mainHandler;
    private boolean enabled;
    /**
     * Buffer size at which loadAds stops requesting more ads.
     */
    private final int preloadCount;
    private final long expiryMs = 1800000L; // 30 minutes
    private final long requestTimeoutMs = 1500L*10; // 15 seconds
    private final long minRequestIntervalMs = 30000L; // 30 seconds
    /**
     * Ads fetched but not yet consumed, in load order; getNativeAds takes from the front.
     */
    private List<NativeAd> loadedAds = new ArrayList<>();
    /**
     * Listeners waiting on the current request, drained in FIFO order by notifyListenersError.
     */
    private Queue<AdErrorListener> pendingListeners = new LinkedList<>();
    /**
     * Marked only on a successful load; drives both buffer expiry and the minimum interval between
     * requests.
     */
    private AdLoadTimer requestThrottle = new AdLoadTimer();

    public NativeAdLoader(AdManager adManager, String adId, int preloadCountDefault, boolean enabledDefault){
        this.adManager = adManager;
        this.adId = adId;
        this.preloadCount = preloadCountDefault;
        this.enabled = enabledDefault;
        // Uses the main looper, so the timeout runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        nativeAdsManager = new NativeAdsManager(PGApp.getInstance(), adId, preloadCountDefault);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True from the start of a request until success, error or timeout; blocks a second concurrent
     * request.
     */
    private boolean isRequesting;
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the request has already finished. Otherwise it gives up on the
            // request so a new one can start; a late onAdsLoaded still buffers its ads.
            if(isRequesting) {
                isRequesting = false;
                String reason = "NativeAdsManager request timeout";
                notifyListenersError(reason);
                AppUtils.Logger.debug(AdManager.TAG, String.format("%s, %d ms", reason, requestTimeoutMs));
            }
        }
    };

    private void addListener(AdErrorListener listener){
        if(listener!=null)
            pendingListeners.add(listener);
    }

    /**
     * poll removes each listener as it is called, so each listener gets exactly one result; a null
     * err signals success.
     */
    private void notifyListenersError(final String err){
        AdErrorListener l=null;
        while ((l=pendingListeners.poll())!=null)
            l.onError(err);
    }

    public void loadAds(final boolean loadImage, final AdErrorListener errorListener){
        // Checks run in order: buffer expiry, buffer already full, too soon after the last load,
        // then a request already in flight.
        if(this.adManager.canShowAds() && this.isEnabled()) {
            if(requestThrottle.hasLoaded() && requestThrottle.isExpired(expiryMs)){
                AppUtils.Logger.debug(AdManager.TAG, "ad expired, clear and restart");
                clearExpiredAds();
            }

            // E.g. preloadCount 3 with 3 ads buffered: the listener gets onError(null) at once and
            // is not queued.
            if(loadedAds.size() >= preloadCount) {
                if(errorListener!=null)
                    errorListener.onError(null);
                AppUtils.Logger.debug(AdManager.TAG, String.format("Not load again, mNativeAdsLoaded.size:%d", loadedAds.size()));
                return;
            }

            // Only a successful load marks the throttle, so a failed request never delays the next
            // attempt.
            if(requestThrottle.hasLoaded() && !requestThrottle.isExpired(minRequestIntervalMs)) {
                if(errorListener!=null)
                    errorListener.onError("Too Frequently");
                AppUtils.Logger.debug(AdManager.TAG, String.format("Not request again, it is too frequently"));
                return;
            }

            // Queued even when a request is already running, so the listener shares that request's
            // result.
            addListener(errorListener);

            if(!isRequesting) {
                isRequesting = true;

                AppUtils.Logger.debug(AdManager.TAG, "mNativeAdsManager.loadAds()");
                // A new listener is set for each request, so it captures this call's loadImage.
                nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        requestThrottle.markLoaded();
                        mainHandler.removeCallbacks(timeoutRunnable);
                        isRequesting = false;
                        AppUtils.Logger.debug(AdManager.TAG, "onAdLoaded: " + nativeAdsManager.getUniqueNativeAdCount());
                        // -1 takes every unique ad the manager holds; ads without a title are
                        // dropped.
                        List<NativeAd> listNewAds = fetchAdsFromManager(nativeAdsManager, -1);
                        loadedAds.addAll(listNewAds);
                        if (loadImage) {
                            for (NativeAd nad : listNewAds) {
                                if (nad.getAdCoverImage() != null && nad.getAdCoverImage().getUrl() != null) {
                                    String imageUrl = nad.getAdCoverImage().getUrl();
                                    // Preloads cover images into Glide's cache so they appear
                                    // quickly when bound.
                                    Glide.with(PGApp.getInstance()).load(imageUrl).preload();
                                }
                            }
                        }
                        notifyListenersError((String)null);
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        mainHandler.removeCallbacks(timeoutRunnable);
                        isRequesting = false;
                        String err = adError!=null ? adError.getErrorMessage() : "failed to load native ad, no err message";
                        AppUtils.Logger.debug(AdManager.TAG, String.format("onError: %s", err));
                        notifyListenersError(err);
                    }
                });
                // Clears any earlier timeout before posting, so only one is pending.
                mainHandler.removeCallbacks(timeoutRunnable);
                mainHandler.postDelayed(timeoutRunnable, requestTimeoutMs);
                nativeAdsManager.loadAds();
            }else {
                AppUtils.Logger.debug(AdManager.TAG, String.format("Not load again, mIsRequesting:%b", isRequesting));
            }
        }else if(errorListener!=null){
            // Ads are disabled or not allowed: report at once without queuing the listener.
            errorListener.onError("Ads are not enabled.");
        }
    }

    /**
     * Takes ads from the buffer <loadedAds>.
     * If the buffer is empty, it takes them directly from the native ads manager.
     * @param count number of ads to take
     * @param consume removes the taken ads from the buffer
     * @param autoReload means auto start load new ad if all buffered ad is consumed and empty
     * @return the taken ads
     */
    public List<NativeAd> getNativeAds(int count, boolean consume, boolean autoReload) {
        // clear expired ads
        if (!loadedAds.isEmpty() && requestThrottle.isExpired(expiryMs)) {
            clearExpiredAds();
        }
        List<NativeAd> adsTaken = new ArrayList<>();

        if(!loadedAds.isEmpty()) {
            count = Math.min(count, loadedAds.size());
            // Copies the subList because it is a view of loadedAds, which removeAds changes next.
            // E.g. count 5 with 2 buffered returns 2, and count 0 or less returns an empty list.
            adsTaken = count>0? new ArrayList<>(loadedAds.subList(0, count)) : new ArrayList<>();
            // Without consume, the same ads are handed out again on the next call.
            if (consume)  removeAds(adsTaken);
        }else {
            // not from the cached pool, directly get from native ad manager
            adsTaken = fetchAdsFromManager(nativeAdsManager, count);
        }

        // Always reload if buffer is empty and autoReload
        if(loadedAds.isEmpty() && autoReload){
            // The buffer and throttle checks in loadAds still apply, so this may not start a
            // request.
            loadAds(false, null);
        }
        // Applies to ads from either source, buffer or manager.
        registerImpressionListeners(adsTaken);
        return adsTaken;
    }

    private void removeAds(List<NativeAd> adsTaken) {
        List<NativeAd> adsToRemove;
        // When given the buffer itself, iterate over a copy so removal doesn't disturb the
        // iteration.
        if (adsTaken == loadedAds)
            adsToRemove = new ArrayList<>(loadedAds);
        else
            adsToRemove = adsTaken;

        // clean out these ads
        for (NativeAd nativeAd : adsToRemove) {
            // remove(Object) drops the first matching entry.
            loadedAds.remove(nativeAd);
        }
    }

    private void clearExpiredAds() {
        List<NativeAd> copyList = new ArrayList<>(loadedAds);
        removeAds(copyList);
    }

    private List<NativeAd> fetchAdsFromManager(NativeAdsManager nativeAdsManager, int count) {
        List<NativeAd> adsTaken = new ArrayList<>();
        // A negative count means all; e.g. count 5 with 3 unique ads takes 3.
        int toTake = (count < 0 ? nativeAdsManager.getUniqueNativeAdCount() : Math.min(count, nativeAdsManager.getUniqueNativeAdCount()));
        while (adsTaken.size() < toTake) {
            NativeAd nad = nativeAdsManager.nextNativeAd();
            // The manager may run out before toTake is reached.
            if(nad==null)
                break;
            adsTaken.add(nad);
        }
        // keep only ads that have a title
        List<NativeAd> retAds = new ArrayList<>();
        for(NativeAd ad: adsTaken){
            if(ad.getAdTitle()!=null)
                retAds.add(ad);
        }
        return retAds;
    }

    /**
     * Logs analytics events when each ad records an impression.
     * @param loadedAds ads to listen on
     */
    private void registerImpressionListeners(List<NativeAd> loadedAds) {
        for (NativeAd nad : loadedAds) {
            if (nad != null) {
                // Only impressions are logged; the other callbacks are left empty.
                nad.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Analytics.logEvent("Ad_Impressed");
                        Analytics.logEvent("Ad_Native_Impressed");
                    }
                });
            }
        }
    }
}
