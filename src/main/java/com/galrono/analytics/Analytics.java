package com.galrono.analytics;

import android.app.Application;
import android.os.Bundle;

/**
 * Static facade over FlurryTracker. Every log call does nothing unless init was last called with
 * enabled set to true.
 */
public class Analytics {
    static private boolean enabled = false;

    /**
     * Initialize the tracking with provided config.
     *
     * @param context instance of the application.
     * @param enabled enable tracking flag.
     */
    public static void init(Application context, boolean enabled) {
        // The flag is stored before the session starts, so later calls follow this decision.
        // Calling init again with false stops logging but does not end a session that has already
        // started.
        Analytics.enabled = enabled;

        if (Analytics.enabled) {
            FlurryTracker.startSession(context);
        }
    }

    /**
     * Log event with parameters.
     *
     * @param event  name of the event.
     * @param params bundle with pairs of parameters key/value.
     */
    public static void logEventWithParams(String event, Bundle params) {
        if (enabled) {
            FlurryTracker.logEventWithParams(event, params);
        }
    }

    /**
     * Log timed event.
     *
     * @param event name of the event.
     * @param t     whether the event is timed.
     */
    public static void logTimedEvent(String event, boolean t) {
        if (enabled) {
            FlurryTracker.logTimedEvent(event, t);
        }
    }

    /**
     * Log event.
     *
     * @param event name of the event.
     */
    public static void logEvent(String event) {
        if (enabled) {
            FlurryTracker.logEvent(event);
        }
    }

    /**
     * Compose an event name for well-known pattern.
     * <p/>
     * "Activity_Name"
     *
     * @param name of the activity.
     * @return composed event name.
     */
    public static String activityEventName(String name) {
        // For example, "Main" becomes "Activity_Main", and a null name gives "Activity_null".
        return String.format("%s_%s", "Activity", name);
    }
}
