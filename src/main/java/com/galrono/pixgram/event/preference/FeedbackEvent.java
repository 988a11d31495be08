/*
 * Empty marker event; PreferenceFragment handles it by opening a feedback email chooser.
 */
package com.galrono.pixgram.event.preference;

public class FeedbackEvent {

    public FeedbackEvent() {
    }

}
