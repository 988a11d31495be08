/*
 * Player variant that renders into a MovieEncoder instead of a screen view. Output goes to the
 * encoder's renderer, renderers come from an EncodingRendererBuilder bound to the same encoder,
 * and track status uses a SyncTrackStatusListener. It passes a null scale type and reports itself
 * as not a preview.
 */
package com.galrono.glmovie.player;

import android.content.Context;

import com.google.android.exoplayer.util.Util;
import com.galrono.glmovie.encoder.MovieEncoder;
import com.galrono.glmovie.exoplayer.clip.Clip;

import java.util.List;

public class EncoderSlideshowPlayer extends BaseSlideshowPlayer {

    private MovieEncoder encoder;

    public EncoderSlideshowPlayer(MovieEncoder slideshowEncoder) {
        super(null);
        this.encoder = slideshowEncoder;
    }

    @Override
    protected SlideshowPlayer.SlideshowView getOutputSurface() {
        return encoder.asRenderer();
    }

    @Override
    protected RendererBuilder createDataSourceFactory(Context context) {
        String userAgent = Util.getUserAgent(context, "SlideshowPlayerEncoding");
        return new EncodingRendererBuilder(context, userAgent, encoder);
    }

    @Override
    protected BaseTrackStatusListener createRenderer(String tag, PlayerRenderer player, ExternalRenderingSurface surface) {
        return new SyncTrackStatusListener(tag, player, surface);
    }

    @Override
    protected boolean isPreview() {
        return false;
    }

    @Override
    protected boolean loadImageClips(List<Clip> imageClips, ProgressListener callback) {
        return true; // Nothing to do.
    }

    @Override
    protected int computeTextureSize(int maxGlTextureSize, int outputW, int outputH) {
        // Uses the longer output side, capped by the GL limit; for 1920x1080 with a 4096 limit the
        // result is 1920.
        return Math.min(maxGlTextureSize, Math.max(outputW, outputH));
    }

}
