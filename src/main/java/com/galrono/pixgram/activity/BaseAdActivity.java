/*
 * Base activity that adds banner ads, offers an interstitial each time the screen starts, logs a
 * timed analytics event per screen and applies transition animations. onCreate posts loadAd to the
 * main thread, so ad creation runs after the subclass's onCreate body has finished. The AdView it
 * stores is then resumed, paused and destroyed along with the activity. Subclasses adjust
 * behaviour by overriding getScreenName, shouldPrepareAds and shouldShowInterstitial. The
 * destroyed flag lets asynchronous callbacks see that the activity is gone.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galrono.analytics.Analytics;
import com.galrono.pixgram.PGApp;
import com.vlog.makers.R;

public class BaseAdActivity extends Activity {

    /**
     * Stays null until the posted loadAd has run, which is why every lifecycle hook checks it
     * before use.
     */
    private AdView adView;
    /**
     * Becomes true in onDestroy, before super.onDestroy runs; read through isActivityDestroyed.
     */
    private boolean destroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posting defers loadAd until the current main-thread message is done, so subclass setup
        // in onCreate completes first.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });

        destroyed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The event name comes from getScreenName, so a subclass that overrides it, such as
        // StoreActivityV3 returning "Store", logs under that name.
        Analytics.logTimedEvent(Analytics.activityEventName(getScreenName()), true);

        // Runs on every onStart, so the interstitial is offered each time the activity becomes
        // visible again, not only when it is created.
        showInterstitial();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
	@Override
    protected void onResume() {
		super.onResume();

		if(adView != null)
			adView.resume();

        PGApp.getProjectManager().refresh();
	}

	@Override
    protected void onPause() {
		if(adView != null)
			adView.pause();

		super.onPause();
	}
	
	@Override
    protected void onDestroy() {

		if(adView != null)
			adView.destroy();

        // Set before super.onDestroy, so callbacks that check it after destruction already see
        // true.
        destroyed = true;

        super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after super.onBackPressed, so the fade (type 1) replaces the default closing
        // animation.
        applyDefaultTransition();
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * Returns the screen name used for analytics.
     * @return Screen name
     */
    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }
	
	private void loadAd() {

        if (shouldPrepareAds())
		    PGApp.getService().prepareAds();

		adView = PGApp.getService().createAdView(this);
	}

    protected void showInterstitial() {
        // The ad is obtained with the application context, and this happens before the subclass
        // gate is checked.
        InterstitialAd interstitialAd = PGApp.getService().getInterstitialAd(getApplicationContext());

        if (shouldShowInterstitial())
            PGApp.getService().showInterstitial(interstitialAd);
    }

    protected boolean shouldPrepareAds() {
        return true;
    }

    protected boolean shouldShowInterstitial() {
        return true;
    }

    /**
     * Starts an activity and applies a transition animation.
     * @param intent Intent to start
     * @param animType Transition animation applied after starting the activity.
     */
    public void startActivityWithAnim(Intent intent, int animType) {
        startActivity(intent);

        // overridePendingTransition must follow startActivity to affect that transition.
        applyTransition(animType);
    }

    /**
     * Apply default transition animation
     */
    protected void applyDefaultTransition() {
        applyTransition(1);
    }

    protected void applyTransition(int animType) {
        applyTransition(this, animType);
    }

    /**
     * 1: fade, 2: slide in, 3: pop in, 4: pop out, 5: slide out
     */
    static void applyTransition(Activity activity, int animType) {
        // A value outside 1 to 5 matches no case, so the platform's default animation stays in
        // place.
        switch (animType) {
            case 1:
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case 2:
                activity.overridePendingTransition(R.anim.slide_in, R.anim.fade_out);
                break;
            case 3:
                activity.overridePendingTransition(R.anim.pop_in, R.anim.fade_out);
                break;
            case 4:
                activity.overridePendingTransition(R.anim.fade_in, R.anim.pop_out);
                break;
            case 5:
                activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out);
                break;
        }
    }

}
