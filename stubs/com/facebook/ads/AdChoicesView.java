// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), with the members the app calls.
// The served audience-network-sdk 5.1.0 neither has the 4.x API the code calls nor loads on the JVM
// (its class files fail verification), so no ad ever fills here.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdChoicesView extends RelativeLayout {
    /**
     * Ignores the ad and shows nothing, unlike the real AdChoices icon view.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
