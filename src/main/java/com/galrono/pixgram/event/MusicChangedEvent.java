/*
 * Immutable change set for the preview's music, in which sentinel values mark the parts left
 * alone.
 */
package com.galrono.pixgram.event;

/**
 * Posted when the music, its start or its removal changes in the preview. A negative start leaves
 * the start as it is; a null path leaves the track as it is.
 */
public class MusicChangedEvent {

    public final String audioPath;
    public final String musicName;
    public final int startMs;
    /**
     * Zero when the event is built with the four-argument constructor.
     */
    public final long durationMs;
    /**
     * Set when the change is a removal rather than a new track or a new start.
     */
    public final boolean cleared;

    public MusicChangedEvent(String audioPath, String musicName, int startMs, boolean cleared) {
        this(audioPath, musicName, startMs, 0, cleared);
    }

    public MusicChangedEvent(String audioPath, String musicName, int startMs, long durationMs, boolean cleared) {
        this.audioPath = audioPath;
        this.musicName = musicName;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.cleared = cleared;
    }
}
