/*
 * Pairs a media item with an added flag, which the constructor takes from its add argument.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaAddEvent {
    public Media media;
    public boolean added;

    public MediaAddEvent(Media media, boolean add) {
        this.media = media;
        this.added = add;
    }
}
