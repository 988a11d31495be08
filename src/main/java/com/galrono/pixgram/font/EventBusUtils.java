package com.galrono.pixgram.font;

import com.galrono.pixgram.PGApp;

/**
 * These are thin static wrappers. Each call goes to whatever PGApp.getEditor() returns at that
 * moment, so register and unregister must reach the same bus.
 */
public class EventBusUtils {

    /**
     * Registers «object» so that it receives events via its methods annotated with «Subscribe».
     *
     * @param object 	- instance that should receive events
     */
    public static void register(Object object) {
        PGApp.getEditor().register(object);
    }

    /**
     * Unregisters «object» so that it no longer receives events.
     *
     * @param object	- object that should be unregistered from receiving events
     */
    public static void unregister(Object object) {
        PGApp.getEditor().unregister(object);
    }

    /**
     * Posts an event to all registered subscribers.
     *
     * @param event 	- event to post
     */
    public static void post(Object event) {
        PGApp.getEditor().post(event);
    }
}
