// Stand-in for Google Mobile Ads (play-services-ads) com.google.android.gms.ads.AdView (banner):
// loads nothing, answers no fill (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
