/*
 * Shows a list of Facebook native ads as ViewPager pages. Each page is a view built by
 * FbNativeAdView with a MediaView cover and the sponsored label; it is added to the container and
 * returned as the page's key. destroyItem releases the page's MediaView before removing the view.
 * A null list counts as zero pages.
 */
package com.galrono.pixgram.service.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;

import java.util.List;

public class NativeAdPagerAdapter extends PagerAdapter {

    private Activity activity;

    private List<NativeAd> nativeAds;

    public NativeAdPagerAdapter(Activity activity, List<NativeAd> nativeAds) {
        this.activity = activity;
        this.nativeAds = nativeAds;
    }

    @Override
    public int getCount() {
        return nativeAds!=null?nativeAds.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View adView = null;
        // An out-of-range position or a null ad yields a null key and adds nothing.
        if(nativeAds!=null && position < nativeAds.size()) {
            final NativeAd ad = nativeAds.get(position);
            if(ad!=null) {
                FbNativeAdView fbNativeAdView = new FbNativeAdView(ad, true);
                adView = fbNativeAdView.bindView(activity, null, container, true);
            }
            if(adView!=null)
                container.addView(adView);
        }
        return adView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Releases the MediaView first, while the view is still in the container.
        FbNativeAdView.releaseView((View) object);
        container.removeView((View) object);
    }
}
