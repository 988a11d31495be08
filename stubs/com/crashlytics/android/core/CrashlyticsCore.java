// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (not served here): logs to logcat, reports nothing.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";

    public void log(String msg) {
        // Writes to logcat only; the real log(msg) keeps the message for crash reports and skips
        // logcat.
        Log.d(TAG, String.valueOf(msg));
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
