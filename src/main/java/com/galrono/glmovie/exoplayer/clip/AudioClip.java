/*
 * A Clip that also stores a volume value, given alongside the usual timing values and the source
 * Uri.
 */
package com.galrono.glmovie.exoplayer.clip;

import android.net.Uri;

public class AudioClip extends Clip {
    private float volume;

    public AudioClip(long seekStartTimeUs, float volume, long durationUs, long playbackPositionUs, Uri uri) {
        super(seekStartTimeUs, durationUs, playbackPositionUs, uri);
        this.volume = volume;
    }
}
