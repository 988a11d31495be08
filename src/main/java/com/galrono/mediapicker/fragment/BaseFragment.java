/*
 * Common parent for the picker's fragments. createAdView returns null by default, so a subclass
 * overrides it when it builds its own ad view.
 */
package com.galrono.mediapicker.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Base of the picker's fragments.
 */
public class BaseFragment extends Fragment {

    // Ad view made by the fragment when its layout holds none; null when it makes none.
    public NativeExpressAdView createAdView(View view) {
        return null;
    }
}
