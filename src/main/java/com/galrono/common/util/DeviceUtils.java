/*
 * Answers three device questions: whether the OS is API 23 or later, whether a runtime permission
 * is held, and whether a network is connected or connecting. hasPermission builds on the version
 * check.
 */
package com.galrono.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.galrono.pixgram.PGApp;

public class DeviceUtils {
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * checkSelfPermission exists only from API 23; the version check short-circuits first, so
     * older devices never reach it.
     */
    @TargetApi(23)
    public static boolean hasPermission(Activity activity, String permission) {
        // will return true always on older devices
        return !isMarshmallowOrLater() || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager)PGApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A missing active network comes back as null, which counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
