/*
 * Holds the one media item passed to the constructor in a public field.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaDeletedEvent {
    public Media media;

    public MediaDeletedEvent(Media mediaListItem) {
        this.media = mediaListItem;
    }
}
