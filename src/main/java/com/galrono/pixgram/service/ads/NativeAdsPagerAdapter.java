/*
 * Shows a list of native express ad views as pages of a PagerAdapter, each ad view serving as its
 * own page object, and passes pause, resume and destroy on to every ad. The list is kept by
 * reference, so changes the caller makes to it show up here.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class NativeAdsPagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<NativeExpressAdView> ads;

    public NativeAdsPagerAdapter(Activity activity, List<NativeExpressAdView> ads) {
        super();
        this.activity = activity;
        this.ads = ads;
    }

    @Override
    public int getCount() {
        return this.ads != null ? this.ads.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects are the views themselves, so identity comparison matches them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Null is returned for a missing list, an out-of-range position or a null entry, and then
        // nothing is added to the container.
        NativeExpressAdView nativeAdView = null;
        if (ads != null) {
            if (position < this.ads.size()) {
                nativeAdView = this.ads.get(position);
                if (nativeAdView != null) {
                    container.addView(nativeAdView);
                }
            }
        }
        return nativeAdView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Expects object to be the view that instantiateItem returned.
        container.removeView((View) object);
    }

    /**
     * Each of these three methods calls the matching lifecycle method on every ad in list order; a
     * null or empty list does nothing.
     */
    public void resumeAll() {
        if (ads != null && !ads.isEmpty()) {
            for (NativeExpressAdView ad : ads) {
                ad.resume();
            }
        }
    }

    public void pauseAll() {
        if (ads != null && !ads.isEmpty()) {
            for (NativeExpressAdView ad : ads) {
                ad.pause();
            }
        }
    }

    public void destroyAll() {
        if (ads != null && !ads.isEmpty()) {
            for (NativeExpressAdView ad : ads) {
                ad.destroy();
            }
        }
    }
}
