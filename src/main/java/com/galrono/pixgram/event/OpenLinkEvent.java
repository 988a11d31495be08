/*
 * Event carrying the track whose page a music row asked to open.
 */
package com.galrono.pixgram.event;

import com.galrono.pixgram.service.music.Track;

/**
 * Posted from a music row's detail text; opens the track's page.
 */
public class OpenLinkEvent {

    public final Track track;

    public OpenLinkEvent(Track track) {
        this.track = track;
    }
}
