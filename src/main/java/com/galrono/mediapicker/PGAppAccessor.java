/*
 * Static pass-throughs that hand media picker code the application's context, event bus, action
 * stack and ad service from PGApp, and forward session clearing to it.
 */
package com.galrono.mediapicker;

import android.content.Context;

import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.ads.AdManager;

import de.greenrobot.event.EventBus;

public class PGAppAccessor {

    // PixGram Application related

    public static AdManager getPixgramService() {
        return PGApp.getService();
    }

    public static Context getAppContext() {
        return PGApp.getInstance();
    }

    public static EventBus getAppCore() {
        return PGApp.getEditor();
    }

    public static ActionStack getMediaService() {
        return PGApp.getMediaService();
    }

    /**
     * The flag is passed through unchanged to PGApp.clearSession.
     */
    public static void clearLastProject(boolean delete_files) {
        PGApp.clearSession(delete_files);
    }
}
