/*
 * Carries the requested login state and the list row PreferenceFragment refreshes once the login
 * or logout settles.
 */
package com.galrono.pixgram.event.preference;

public class LoginStateEvent {

    public boolean loggedIn;

    public int position;

    public LoginStateEvent(boolean loggedIn, int position) {
        this.loggedIn = loggedIn;
        this.position = position;
    }

}
