// Stand-in for the app's crash-report helper com.crash.report.CrashLogger (outside code, not in the first commit;
// com.crash.logging.CrashLogger has the same shape and its callers use this one): logs to logcat, reports nothing.
package com.crash.report;

import android.util.Log;

public class CrashLogger {
    private static final String TAG = "CrashLogger";
    private static final CrashLogger INSTANCE = new CrashLogger();

    public final Reporter reporter = new Reporter();

    public static CrashLogger getInstance() {
        return INSTANCE;
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static class Reporter {
        public void report(Throwable throwable) {
            Log.w(TAG, "report", throwable);
        }
    }
}
