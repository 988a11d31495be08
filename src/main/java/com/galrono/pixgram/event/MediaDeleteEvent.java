/*
 * Delete request from a storyboard cell, carrying the media to remove.
 */
package com.galrono.pixgram.event;

import com.galrono.mediapicker.model.Media;

/**
 * Posted from a storyboard cell; carries its media.
 */
public class MediaDeleteEvent {

    public final Media media;

    public MediaDeleteEvent(Media media) {
        this.media = media;
    }
}
