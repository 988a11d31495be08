/*
 * Click event from a storyboard cell, carrying that cell's media.
 */
package com.galrono.pixgram.event;

import com.galrono.mediapicker.model.Media;

/**
 * Posted from a storyboard cell; carries its media.
 */
public class MediaClickEvent {

    public final Media media;

    public MediaClickEvent(Media media) {
        this.media = media;
    }
}
