/*
 * Wraps android.util.Log with a shared tag prefix behind a static switch; enabled is private,
 * false and never set in this class, so every call here logs nothing.
 */
package com.galrono.pixgram.font;

import android.util.Log;

public class LogUtils {

    private static String TAG_PREFIX = "VLOG::";

    private static boolean enabled = false;

    public static void debug(String tag, String msg) {
        if (enabled)
            Log.d(TAG_PREFIX + tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled)
            Log.i(TAG_PREFIX + tag, msg);
    }


    public static void error(String tag, String msg) {
        if (enabled)
            Log.e(TAG_PREFIX + tag, msg);
    }

}
