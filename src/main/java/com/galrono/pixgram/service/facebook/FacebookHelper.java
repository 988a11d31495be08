/*
 * Thin static facade over the media picker's Facebook service for login state, profile name and
 * logout, plus an initialize step that starts the Facebook SDK only when AppConfig.isDebug returns
 * true.
 */
package com.galrono.pixgram.service.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.galrono.mediapicker.service.facebook.FacebookService;
import com.galrono.pixgram.config.AppConfig;

public class FacebookHelper {

    public static void initialize(Context context) {
        if(AppConfig.isDebug()) {
            FacebookSdk.sdkInitialize(context);
        }
    }

    public static boolean isLoggedIn() {
        return FacebookService.isLoggedIn();
    }

    public static String getProfileName() {
        return FacebookService.getProfileName();
    }

    public static void logOut() {
        FacebookService.logOut();
    }
}
