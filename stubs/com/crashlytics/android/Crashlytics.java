// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit (Crashlytics 2.x, not served here): logs to logcat, reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Built eagerly, so the static calls work without Fabric.with, where the real kit throws
     * IllegalStateException.
     */
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String msg) {
        INSTANCE.core.log(msg);
    }

    public static void log(int priority, String tag, String msg) {
        INSTANCE.core.log(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }
}
