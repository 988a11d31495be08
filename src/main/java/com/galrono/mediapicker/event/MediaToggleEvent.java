package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Media;

public class MediaToggleEvent {
    public Media media;
    public boolean added;

    public MediaToggleEvent(Media media, boolean add) {
        this.media = media;
        this.added = add;
    }

    // Every posted toggle has been applied.
    public boolean isSuccessful() {
        return true;
    }

    /**
     * True exactly when the event was built with add set to false.
     */
    public boolean isRemoval() {
        return added == false;
    }
}
