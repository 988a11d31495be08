/*
 * Empty marker event; PreferenceFragment handles it by opening the app's store page.
 */
package com.galrono.pixgram.event.preference;

public class RateEvent {

    public RateEvent() {
    }

}
