/*
 * Static helpers that read the app's version name from the package manager and the OS release from
 * Build, and compose a readable device name from the manufacturer and model strings; no state is
 * kept between calls.
 */
package com.galrono.pixgram.font;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {

    public static String getAppVersion(Context ctx) {

        // Stays empty if the package lookup throws, so that path returns "" instead of a version
        // name.
        String this_version = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            this_version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return this_version;

    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Upper-cases only the first character; null or empty input gives "", and a string already
     * starting in upper case is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme
        // X1", while model "X1" gives "Acme X1" by joining both with a space.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

}
