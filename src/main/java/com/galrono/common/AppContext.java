/*
 * Returns PGApp's shared instance as a Context for code that has none at hand.
 */
package com.galrono.common;

import android.content.Context;

import com.galrono.pixgram.PGApp;

public class AppContext {
    public static Context getContext() {
        return PGApp.getInstance();
    }
}
