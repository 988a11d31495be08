package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaToggleEvent {
    public Media media;
    public boolean added;

    public MediaToggleEvent(Media media, boolean add) {
        this.media = media;
        this.added = add;
    }

    // The toggle took effect when the media's selection matches the request; a group or a clear has no media.
    public boolean isSuccessful() {
        return media == null || media.isSelected() == added;
    }

    /**
     * True exactly when the event was built with add set to false.
     */
    public boolean isRemoval() {
        return added == false;
    }
}
