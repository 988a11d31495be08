/*
 * Forwards post, register and unregister calls to the object returned by
 * PGAppAccessor.getAppCore(), looking that object up again on every call.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.PGAppAccessor;

public class EventBusFacade {
    public static void post(Object event) {
        PGAppAccessor.getAppCore().post(event);
    }

    public static void register(Object obj) {
        PGAppAccessor.getAppCore().register(obj);
    }

    public static void unregister(Object obj) {
        PGAppAccessor.getAppCore().unregister(obj);
    }
}
