/*
 * Routes paging log messages, with their tag, to the app's debug logger.
 */
package com.galrono.paging.util;

import com.galrono.common.util.AppUtils;

public class Logger {
    public static void log(String tag, String message) {
        AppUtils.Logger.debug(tag, message);
    }
}
