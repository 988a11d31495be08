/*
 * Passes a tag and message straight to AppUtils.Logger.debug.
 */
package com.galrono.mediapicker.util;

import com.galrono.common.util.AppUtils;

public class DebugLogger {
    public static void log(String tag, String message) {
        AppUtils.Logger.debug(tag, message);
    }
}
