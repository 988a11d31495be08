/*
 * Wraps a mutable list of tracks. getTracks returns the backing list itself, and addAll appends
 * another list's tracks and returns this for chaining.
 */
package com.galrono.pixgram.service.music;

import java.util.ArrayList;
import java.util.List;

public class TrackList {

    ArrayList<Track> tracks = new ArrayList<>();

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public int size() {
        return tracks.size();
    }

    public TrackList addAll(TrackList ts) {
        tracks.addAll(ts.tracks);
        return this;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
