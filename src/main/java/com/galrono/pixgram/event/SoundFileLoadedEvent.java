/*
 * Event handing a decoded SoundFile from the music panel to its subscribers.
 */
package com.galrono.pixgram.event;

import com.galrono.audio.soundfile.SoundFile;

/**
 * Posted when the music panel has decoded a track.
 */
public class SoundFileLoadedEvent {

    public final SoundFile soundFile;

    public SoundFileLoadedEvent(SoundFile soundFile) {
        this.soundFile = soundFile;
    }
}
