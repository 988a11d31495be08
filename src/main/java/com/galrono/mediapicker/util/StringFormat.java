/*
 * Formats with Locale.ENGLISH. The resource overload looks the pattern up through the application
 * context and then formats it the same way.
 */
package com.galrono.mediapicker.util;

import com.galrono.mediapicker.PGAppAccessor;

import java.util.Locale;

/**
 * String.format in the English locale, so counters always use plain digits.
 */
public class StringFormat {
    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    public static String format(int formatResId, Object... args) {
        return format(PGAppAccessor.getAppContext().getString(formatResId), args);
    }
}
