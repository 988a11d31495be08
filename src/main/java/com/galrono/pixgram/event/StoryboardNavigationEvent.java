/*
 * Event reporting how the storyboard was left, as a single flag.
 */
package com.galrono.pixgram.event;

/**
 * Posted when the storyboard is left: confirmed by Next, or not (cancel).
 */
public class StoryboardNavigationEvent {

    public final boolean confirmed;

    public StoryboardNavigationEvent(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
