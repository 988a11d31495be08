/*
 * Resolves the app locale from the application's resource configuration on first use, falling back
 * to English, and keeps it in a static field, so later calls return that cached value even if the
 * configuration changes.
 */
package com.galrono.pixgram.font;

import android.content.res.Configuration;

import com.galrono.pixgram.PGApp;

import java.util.Locale;

public class LocaleUtils {

    static Locale currentLocale;

    public static Locale getCurrentLocale() {
        Configuration cfg = PGApp.getAppResources().getConfiguration();
        if( currentLocale == null  && cfg != null )
            currentLocale = cfg.locale;

        if( currentLocale == null )
            currentLocale = Locale.ENGLISH;

        return currentLocale;
    }


}
