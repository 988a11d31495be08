/*
 * Base for timed media items kept as a singly linked sequence. Each clip holds its start offset
 * within the source, its duration, its position on the playback timeline, its source Uri and a
 * scale type, plus a link to the next clip. The timing values are fixed at construction; only the
 * next-clip link can change afterwards.
 */
package com.galrono.glmovie.exoplayer.clip;

import android.net.Uri;
import android.widget.ImageView;

import com.galrono.pixgram.config.AppConfig;

public abstract class Clip {
    private Clip nextClip;
    private long seekStartTimeUs;
    private long durationUs;
    private long playbackPositionUs;
    private Uri uri;
    private ImageView.ScaleType scaleType;

    /**
     * Uses AppConfig's default scale type when the caller gives none.
     */
    public Clip(long seekStartTimeUs, long durationUs, long playbackPositionUs, Uri uri) {
        this(seekStartTimeUs, durationUs, playbackPositionUs, uri, AppConfig.getDefaultScaleType());
    }

    public Clip(long seekStartTimeUs, long durationUs, long playbackPositionUs, Uri uri, ImageView.ScaleType scaleType) {
        this.seekStartTimeUs = seekStartTimeUs;
        this.durationUs = durationUs;
        this.playbackPositionUs = playbackPositionUs;
        this.uri = uri;
        this.scaleType = scaleType;
    }

    public long getSeekStartTimeUs() {
        return seekStartTimeUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getPlaybackPositionUs() {
        return playbackPositionUs;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A null link marks the last clip in the sequence.
     */
    public void setNextClip(Clip clip) {
        nextClip = clip;
    }

    public Clip getNextClip() {
        return nextClip;
    }
}
