/*
 * Base activity that sets the screen orientation on create, opens a timed analytics event on every
 * start, and sends activity starts, back presses and fragment swaps through one transition hook.
 * Subclasses change the orientation by overriding initScreenMode and the analytics name by
 * overriding getScreenName. Transitions use animation type 1 unless a caller passes another type,
 * and are handed to BaseAdActivity so both base classes animate alike.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galrono.analytics.Analytics;

/**
 * Shared base for the screens without ads: analytics timing, screen mode, transitions and the
 * fragment helpers.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * True from the start of onDestroy; reset to false in onCreate.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overridable hook; the base version locks the screen to portrait.
        initScreenMode();

        destroyed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new timed event opens on each start, so a screen that is returned to from another one
        // is timed again.
        Analytics.logTimedEvent(Analytics.activityEventName(getScreenName()), true);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so code that runs during teardown already sees the activity
        // as destroyed.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Applied after the default back handling, which may finish the activity.
        applyDefaultTransition();
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * Returns the screen name used for analytics.
     */
    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Screens are portrait unless a subclass asks otherwise.
     */
    protected void initScreenMode() {
        setScreenMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * @param mode one of the ActivityInfo.SCREEN_ORIENTATION_* values
     */
    public void setScreenMode(int mode) {
        setRequestedOrientation(mode);
    }

    public void openActivity(Intent intent) {
        startActivityWithAnim(intent);
    }

    public void startActivityWithAnim(Intent intent) {
        startActivityWithAnim(intent, 1);
    }

    /**
     * Starts an activity and applies a transition animation.
     */
    public void startActivityWithAnim(Intent intent, int animType) {
        startActivity(intent);

        applyTransition(animType);
    }

    protected void applyDefaultTransition() {
        applyTransition(1);
    }

    // the transitions of the ad screens
    protected void applyTransition(int animType) {
        BaseAdActivity.applyTransition(this, animType);
    }

    public void showFragment(Fragment fragment, int holder, boolean replace, String fragTag) {
        replaceOrAddFragment(fragment, holder, replace, fragTag);
    }

    /**
     * Replaces the holder's fragment, or adds the fragment to the holder.
     */
    public void replaceOrAddFragment(Fragment fragment, int holder, boolean replace, String fragTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(holder, fragment, fragTag);
        } else {
            transaction.add(holder, fragment, fragTag);
        }

        // When the activity is finishing, the transaction is dropped and the fragment is never
        // added.
        if (!isFinishing()) {
            transaction.commit();
        }
    }
}
