/*
 * Base fragment whose launchActivity prefers the host BaseActivity's animated start.
 */
package com.galrono.pixgram.storyboard;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.galrono.pixgram.activity.BaseActivity;

/**
 * Shared base for the app's fragments: starts activities with the host's transition.
 */
public class BaseFragment extends Fragment {

    public void launchActivity(Intent intent) {
        Activity activity = getActivity();
        // A detached fragment has no activity, so the intent is silently dropped; other hosts
        // start it without the animation.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).startActivityWithAnim(intent);
        } else if (activity != null) {
            activity.startActivity(intent);
        }
    }
}
