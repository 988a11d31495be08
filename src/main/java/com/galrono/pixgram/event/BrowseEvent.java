/*
 * Event carrying the tapped clip from a list to its subscriber.
 */
package com.galrono.pixgram.event;

import com.galrono.pixgram.service.clip.Clip;

/**
 * Posted when a clip is tapped in a clip list; carries the clip.
 */
public class BrowseEvent {

    public final Clip clip;

    public BrowseEvent(Clip clip) {
        this.clip = clip;
    }
}
