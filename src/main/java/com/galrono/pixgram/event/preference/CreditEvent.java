/*
 * Empty marker event; PreferenceFragment opens the credits web screen when it receives one.
 */
package com.galrono.pixgram.event.preference;

public class CreditEvent {

    public CreditEvent() {
    }

}
