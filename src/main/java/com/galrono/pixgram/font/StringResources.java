/*
 * Formats a string resource with the given arguments in the locale from LocaleUtils, falling back
 * to the device default; if the resource lookup yields null the result is an empty string.
 */
package com.galrono.pixgram.font;

import com.galrono.pixgram.PGApp;

import java.util.Locale;

public class StringResources {


    public static String getFormattedString(int resId, Object... args) {
        Locale currentLocale;
        if (LocaleUtils.getCurrentLocale() != null) {
            currentLocale = LocaleUtils.getCurrentLocale();
        } else {
            currentLocale = Locale.getDefault();
        }
        String result = "";
        String formatter = PGApp.getAppString(resId);
        if (formatter != null) {
            result = String.format(currentLocale, formatter, args);
        }
        return result;
    }


}
