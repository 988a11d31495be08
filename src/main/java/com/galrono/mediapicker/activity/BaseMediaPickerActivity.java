/*
 * Base activity for the picker screens, covering ads, analytics, exit transitions and fragment
 * commits. On creation it posts a task to the main looper, so ad loading starts only after
 * onCreate has returned, and the onAdsLoaded hook runs from that same task. On every start it logs
 * a timed analytics event named through getScreenName and prepares an interstitial. Subclasses
 * change this behaviour by overriding shouldShowAds, shouldShowInterstitial, getScreenName and
 * onAdsLoaded. The destroyed flag lets late callbacks check whether the activity has already gone
 * away.
 */
package com.galrono.mediapicker.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.ads.InterstitialAd;
import com.galrono.analytics.Analytics;
import com.galrono.pixgram.PGApp;
import com.vlog.makers.R;

public class BaseMediaPickerActivity extends FragmentActivity {
    /**
     * Set to false in onCreate and to true in onDestroy, and read through isActivityDestroyed.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;

        //defer until the activity creation has finished
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the thread running onCreate, so this runs on a later
                // pass of that looper, after creation has completed.
                showAdIfNeeded();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start, not only the first creation, so each return to the screen logs
        // the event again under the subclass's screen name.
        Analytics.logTimedEvent(Analytics.activityEventName(getScreenName()), true);
        // A fresh interstitial is prepared each time the activity becomes visible.
        loadInterstitial();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //mark as destroyed before the parent's onDestroy runs
        destroyed = true;
        super.onDestroy();
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    private void showAdIfNeeded() {
        if (shouldShowAds()) {
            //start ad loading
            PGApp.getService().loadAds();
        }

        // This is called right after loadAds returns, and also when shouldShowAds is false, so the
        // hook fires once per creation either way.
        onAdsLoaded();
    }

    protected void onAdsLoaded() {
        //hook for subclasses
    }

    protected void loadInterstitial() {
        // The interstitial is created before the check, so createInterstitial runs even when
        // shouldShowInterstitial returns false; only the handoff to the service is conditional.
        InterstitialAd interstitial = PGApp.getService().createInterstitial(getApplicationContext());

        if (shouldShowInterstitial()) {
            PGApp.getService().setInterstitial(interstitial);
        }
    }

    protected boolean shouldShowAds() {
        //normally, ads should be shown in all activities
        return true;
    }

    protected boolean shouldShowInterstitial() {
        //normally, interstitial ads should be shown in all activities
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override is applied after super has finished the activity, so that exit uses the
        // fade pair instead of the default animation.
        applyExitTransition();
    }

    protected void applyExitTransition() {
        applyTransition(1);
    }

    /**
     * A type outside 1 to 5 matches no case and leaves the default transition in place.
     */
    protected void applyTransition(int type) {
        /*
        * 1: fade_in/fade_out
        * 2: slide_in/slide_out
        * 3: pop_in/fade_out
        * 4: fade_in/pop_out
        * 5: fade_in/slide_out
        * */
        switch (type) {
            case 1: overridePendingTransition(R.anim.fade_in, R.anim.fade_out); break;
            case 2: overridePendingTransition(R.anim.slide_in, R.anim.slide_out); break;
            case 3: overridePendingTransition(R.anim.pop_in, R.anim.fade_out); break;
            case 4: overridePendingTransition(R.anim.fade_in, R.anim.pop_out); break;
            case 5: overridePendingTransition(R.anim.fade_in, R.anim.slide_out); break;
        }
    }

    protected void replaceOrAddFragment(Fragment fragment, int holder, boolean replace, String fragTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(holder, fragment, fragTag);
        } else {
            // This branch does not pass fragTag, so the tag is registered only when replace is
            // true.
            transaction.add(holder, fragment);
        }

        // When the activity is finishing, the transaction is never committed. Otherwise
        // commitAllowingStateLoss permits a commit after state was saved instead of throwing
        // IllegalStateException.
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss();
        }
    }
}
