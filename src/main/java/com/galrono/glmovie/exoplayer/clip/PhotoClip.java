/*
 * A Clip built from a picked Media item; it takes the Uri and scale type from that item and always
 * starts at offset 0. photo must not be null.
 */
package com.galrono.glmovie.exoplayer.clip;

import com.galrono.mediapicker.model.Media;

public class PhotoClip extends Clip {
    private Media media;

    public PhotoClip(long durationUs, long playbackPositionUs, Media photo) {
        super(0L, durationUs, playbackPositionUs, photo.getUri(), photo.getScaleType());
        this.media = photo;
    }

    public Media getMedia() {
        return media;
    }
}
