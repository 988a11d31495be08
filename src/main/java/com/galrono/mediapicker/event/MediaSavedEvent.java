/*
 * Holds one media item, set by the constructor in a public field.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaSavedEvent {
    public Media media;

    public MediaSavedEvent(Media media) {
        this.media = media;
    }
}
