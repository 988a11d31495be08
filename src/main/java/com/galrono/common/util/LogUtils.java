/*
 * Debug logging behind a static switch, with every tag prefixed by VLOG::.
 */
package com.galrono.common.util;

import android.util.Log;

public class LogUtils {
    private static boolean enabled = false;
    private static String tagPrefix = "VLOG::";

    public static void log(String tag, String msg) {
        if( enabled ) {
            Log.d(tagPrefix + tag, msg);
        }
    }
}
