/*
 * Pairs a media item with a done flag; the constructor sets both public fields.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaSelectedEvent {
    public Media media;
    public boolean done;

    public MediaSelectedEvent(Media media, boolean done) {
        this.media = media;
        this.done = done;
    }
}
