/*
 * Base for the builders that create a movie's track renderers. It holds the context and user agent
 * and supplies the buffer sizing that the encoding and playback builders read when building their
 * SampleSourceFactory. Those builders override buildRenderers and hand the finished array to the
 * controller.
 */
package com.galrono.glmovie.player;

import android.content.Context;

import com.galrono.glmovie.exoplayer.PlaybackController;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;

import java.util.List;

abstract class RendererBuilder {

    private final String TAG = RendererBuilder.class.getSimpleName();

    private final Context context;
    private final String userAgent;

    public RendererBuilder(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    protected Context getContext() {
        return context;
    }

    protected String getUserAgent() {
        return userAgent;
    }

    /**
     * 64 KiB per segment; with the count of 256 this gives 16 MiB of sample buffer. A subclass may
     * override either value to resize it.
     */
    protected int getBufferSegmentSize() {
        return 64 * 1024;
    }

    protected int getBufferSegmentCount() {
        return 256;
    }

    /**
     * Clip lists may be null or empty; the implementations leave that renderer's slot null.
     */
    public abstract void buildRenderers(PlaybackController player, long durationUs,
                                        List<Clip> videoClips, List<Clip> imageClips,
                                        List<Clip> musicClips1, List<Clip> musicClips2,
                                        List<Clip> titleClips,
                                        ClipTrackRenderer.ScaleType videoScaleType);

}
