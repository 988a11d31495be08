/*
 * Event pairing the chosen track with whether it must be downloaded before it plays.
 */
package com.galrono.pixgram.event;

import com.galrono.pixgram.service.music.Track;

/**
 * Posted when a music row is chosen; download is true when the track must be fetched first.
 */
public class TrackPlayEvent {

    public final Track track;
    public final boolean download;

    public TrackPlayEvent(Track track, boolean download) {
        this.track = track;
        this.download = download;
    }
}
