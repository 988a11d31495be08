/*
 * A Clip for a picked video Media with a caller-chosen start offset; the Uri comes from the Media,
 * but the scale type is AppConfig's default.
 */
package com.galrono.glmovie.exoplayer.clip;

import com.galrono.mediapicker.model.Media;

public class VideoClip extends Clip {
    private Media media;

    public VideoClip(long seekStartTimeUs, long durationUs, long playbackPositionUs, Media video) {
        super(seekStartTimeUs, durationUs, playbackPositionUs, video.getUri());
        this.media = video;
    }

    public Media getMedia() {
        return media;
    }
}
