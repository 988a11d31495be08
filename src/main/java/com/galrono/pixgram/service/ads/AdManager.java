/*
 * Keeps the ad state: the ads flag and the consent answer persist in private SharedPreferences,
 * and every loader, banner and interstitial request checks the flag. setAdsEnabled saves the flag
 * and notifies AdStatusListeners only when it actually changes. Consent runs from requestConsent
 * through setConsent to onConsentKnown, which posts AdConsentEvent and calls prepareAds to start
 * loading the interstitial and the native ads. Native loaders are created lazily, one per
 * Placement, and cached in EnumMaps for reuse. The single cached interstitial is cleared when it
 * closes, so the next getInterstitialAd creates and loads a new one.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.event.AdConsentEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The app's ad service (PGApp.getService()). It holds the ads on/off switch that the remove-ads
 * purchase turns off, the ad consent answer, the banner and interstitial, and one Facebook native
 * ad loader and one AdMob native express loader per placement. While ads are on, the watermark is
 * locked and new projects get the app watermark.
 */
public class AdManager {
    public static final String TAG = "AdManager";

    /**
     * Keys for the per-placement loader caches; loadAds walks over all of them.
     */
    public enum Placement {
        PRODUCTION, MOREAPP
    }

    public interface AdStatusListener {
        void onAdsStatusChanged(boolean adEnabled);
    }

    private static final String PREF_NAME = "PREF_AD_MANAGER";
    private static final String KEY_ADS_ENABLED = "KEY_ADS_ENABLED";
    private static final String KEY_CONSENT = "KEY_AD_CONSENT";
    /**
     * Stored consent values; 0 means the question was never answered, and it is also the default
     * when nothing is stored.
     */
    private static final int CONSENT_UNKNOWN = 0;
    private static final int CONSENT_PERSONALIZED = 1;
    private static final int CONSENT_NON_PERSONALIZED = 2;

    private static final String BANNER_AD_UNIT_ID = "";
    private static final String INTERSTITIAL_AD_UNIT_ID = "";
    private static final String FAN_PLACEMENT_ID = "";
    private static final String ADMOB_NATIVE_AD_UNIT_ID = "";
    private static final int NATIVE_PRELOAD_COUNT = 3;

    private final Context context;
    private final List<AdStatusListener> listeners = new ArrayList<>();
    /**
     * EnumMap caches filled on first request by the getters; no entry is ever removed here.
     */
    private final Map<Placement, NativeAdLoader> fanPlacements = new EnumMap<>(Placement.class);
    private final Map<Placement, NativeAdsManager2> adMobPlacements = new EnumMap<>(Placement.class);
    /**
     * The current interstitial, reset to null when that same ad closes.
     */
    private InterstitialAd interstitialAd;
    private boolean adsEnabled;

    public AdManager(Context context) {
        // The application context is held so that this long-lived object does not retain an
        // activity; the given context is the fallback when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Ads default to on until a saved value says otherwise.
        adsEnabled = getPrefs(this.context).getBoolean(KEY_ADS_ENABLED, true);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * isEnabled and canShowAds both just return isAdsEnabled.
     */
    public boolean isEnabled() {
        return isAdsEnabled();
    }

    public boolean canShowAds() {
        return isAdsEnabled();
    }

    /**
     * Turned off by the remove-ads purchase and on again when it is not owned. Listeners hear only
     * a change.
     */
    public void setAdsEnabled(boolean enabled) {
        // Repeated calls with the same value, which can come from every purchase refresh, neither
        // write the preferences nor notify listeners.
        if (adsEnabled == enabled)
            return;
        adsEnabled = enabled;
        // Saved so that the constructor restores the value on the next start.
        getPrefs(context).edit().putBoolean(KEY_ADS_ENABLED, enabled).apply();
        AppUtils.Logger.debug(TAG, "ads enabled: " + enabled);
        // Iterating a copy lets a listener unregister during its callback.
        for (AdStatusListener l : new ArrayList<>(listeners)) {
            l.onAdsStatusChanged(enabled);
        }
    }

    public void addListener(AdStatusListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(AdStatusListener listener) {
        listeners.remove(listener);
    }

    /** The watermark can't be edited or removed while ads are on. */
    public boolean isWatermarkLocked() {
        return isAdsEnabled();
    }

    /** New projects carry the app watermark while ads are on. */
    public boolean needsWatermark() {
        return isAdsEnabled();
    }

    // ---- consent

    public static void resetConsentInfo(Context context) {
        // Static, so it works without an instance; removing the key makes isConsentKnown false, so
        // the next requestConsent shows the dialog again.
        getPrefs(context).edit().remove(KEY_CONSENT).apply();
    }

    public boolean isConsentKnown() {
        return getPrefs(context).getInt(KEY_CONSENT, CONSENT_UNKNOWN) != CONSENT_UNKNOWN;
    }

    /**
     * Asks the ad consent question unless it was answered and onlyIfUnknown is set; once answered
     * posts AdConsentEvent and prepares the ads.
     */
    public void requestConsent(Activity activity, boolean onlyIfUnknown) {
        // With ads off, nothing is asked and nothing is loaded.
        if (!isAdsEnabled())
            return;
        // When the question is already answered and onlyIfUnknown is set, the dialog is skipped
        // but the event is still posted and loading starts; with onlyIfUnknown false, the dialog
        // shows again.
        if (onlyIfUnknown && isConsentKnown()) {
            onConsentKnown();
            return;
        }
        // A missing or finishing activity cannot host the dialog, so consent stays as it was and
        // no ads are prepared.
        if (activity == null || activity.isFinishing())
            return;
        // The dialog cannot be cancelled, so the user must pick one of the two buttons for consent
        // to be recorded.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ad_consent_title)
                .setMessage(R.string.ad_consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ad_consent_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setConsent(CONSENT_PERSONALIZED);
                    }
                })
                .setNegativeButton(R.string.ad_consent_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setConsent(CONSENT_NON_PERSONALIZED);
                    }
                })
                .show();
    }

    private void setConsent(int consent) {
        getPrefs(context).edit().putInt(KEY_CONSENT, consent).apply();
        // Any value other than personalized is logged as non-personalized.
        Analytics.logEvent(consent == CONSENT_PERSONALIZED ? "Ad_Consent_Personalized" : "Ad_Consent_NonPersonalized");
        onConsentKnown();
    }

    private void onConsentKnown() {
        // The event carries true only for a stored personalized answer; an unknown consent yields
        // false.
        EventBusUtils.post(new AdConsentEvent(getPrefs(context).getInt(KEY_CONSENT, CONSENT_UNKNOWN) == CONSENT_PERSONALIZED));
        prepareAds();
    }

    // ---- loading

    /** Starts loading the interstitial and the native ads of every placement. */
    public void prepareAds() {
        if (!isAdsEnabled())
            return;
        // Creates the interstitial and starts loading it if none is cached; the returned ad is not
        // needed here.
        getInterstitialAd(context);
        loadAds();
    }

    public void loadAds() {
        if (!isAdsEnabled())
            return;
        for (Placement placement : Placement.values()) {
            // Each placement's Facebook loader is created on demand and asked to load; the AdMob
            // placements are not loaded here.
            getFanPlacement(placement).loadAds(false, null);
        }
    }

    /**
     * Returns the cached loader for the placement and creates it on the first request; it does not
     * check the ads flag.
     */
    public NativeAdLoader getFanPlacement(Placement placement) {
        NativeAdLoader loader = fanPlacements.get(placement);
        if (loader == null) {
            loader = new NativeAdLoader(this, FAN_PLACEMENT_ID, NATIVE_PRELOAD_COUNT, true);
            fanPlacements.put(placement, loader);
        }
        return loader;
    }

    public NativeAdsManager2 getAdMobPlacement(Placement placement) {
        NativeAdsManager2 manager = adMobPlacements.get(placement);
        if (manager == null) {
            manager = new NativeAdsManager2(this, ADMOB_NATIVE_AD_UNIT_ID, NATIVE_PRELOAD_COUNT, true);
            adMobPlacements.put(placement, manager);
        }
        return manager;
    }

    /** A banner for the activity while ads are on, else null. */
    public AdView createAdView(Activity activity) {
        // Returns null when ads are off, so callers must handle a missing banner.
        if (!isAdsEnabled())
            return null;
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.Logger.debug(TAG, "banner failed to load: " + errorCode);
            }
        });
        // Loading starts at once, and the view is returned before any ad arrives.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Builds a new interstitial and starts loading it; the ad is cached only when it comes through
     * getInterstitialAd or setInterstitial.
     */
    public InterstitialAd createInterstitial(Context context) {
        if (!isAdsEnabled())
            return null;
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.Logger.debug(TAG, "interstitial failed to load: " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // the shown one is used up: load the next
                if (interstitialAd == ad)
                    interstitialAd = null;
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    /** The loading or loaded interstitial, created on first use. */
    public InterstitialAd getInterstitialAd(Context context) {
        // The result stays null while ads are off, because createInterstitial returns null then.
        if (interstitialAd == null)
            interstitialAd = createInterstitial(context);
        return interstitialAd;
    }

    public void setInterstitial(InterstitialAd ad) {
        // A null argument keeps the cached ad, and then whichever ad is cached is shown if it has
        // loaded.
        if (ad != null)
            interstitialAd = ad;
        showInterstitial(interstitialAd);
    }

    /** Shows the interstitial if ads are on and it has loaded. */
    public void showInterstitial(InterstitialAd ad) {
        // Loading is asynchronous, so a call made before the ad has loaded shows nothing.
        if (ad != null && isAdsEnabled() && ad.isLoaded()) {
            Analytics.logEvent("Ad_Interstitial_Shown");
            ad.show();
        }
    }
}
