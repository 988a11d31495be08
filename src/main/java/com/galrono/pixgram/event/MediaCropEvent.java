/*
 * Crop request from a storyboard cell, carrying the media to crop.
 */
package com.galrono.pixgram.event;

import com.galrono.mediapicker.model.Media;

/**
 * Posted from a storyboard cell; carries its media.
 */
public class MediaCropEvent {

    public final Media media;

    public MediaCropEvent(Media media) {
        this.media = media;
    }
}
