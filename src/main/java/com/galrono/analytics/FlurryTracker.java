package com.galrono.analytics;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracker {
    private static final String api_key = "YOUR_FLURRY_API_KEY";

    /**
     * Start flurry session.
     *
     * @param context Context, instance of the container.
     */
    public static void startSession(Context context) {
        // The continue-session window is 10000 ms, so a return to the app within ten seconds
        // continues the same Flurry session instead of starting a new one.
        new FlurryAgent
                .Builder()
                .withContinueSessionMillis(10000L)
                .build(context, api_key);
    }

    /**
     * Log event with parameters.
     *
     * @param event  name of the event.
     * @param params bundle with pairs of parameters key/value.
     */
    public static void logEventWithParams(String event, Bundle params) {
        // params must not be null, because toStringMap iterates over its key set.
        FlurryAgent.logEvent(event, toStringMap(params));
    }

    /**
     * Log timed event.
     *
     * @param event name of the event.
     * @param t     whether the event is timed.
     */
    public static void logTimedEvent(String event, boolean t) {
        FlurryAgent.logEvent(event, t);
    }

    /**
     * Log event.
     *
     * @param event name of the event.
     */
    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    /**
     * Convert a bundle to map<string,string>.
     *
     * @param map bundle to convert.
     * @return converted map.
     */
    private static Map<String, String> toStringMap(Bundle map) {
        Map<String, String> result = new HashMap<>();

        for (String key : map.keySet()) {
            // Each value must be a String or null. Any other type throws ClassCastException at
            // this cast, and a missing value is stored as null.
            result.put(key, (String) map.get(key));
        }

        return result;
    }
}
