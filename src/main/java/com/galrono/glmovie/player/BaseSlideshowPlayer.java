/*
 * Abstract base for slideshow players, where subclasses supply the output surface, the renderer
 * builder, the track status listener, image preloading and the texture size rule. It holds only
 * the scale type given at construction, which may be null, and returns it through getScaleType.
 */
package com.galrono.glmovie.player;

import android.content.Context;

import com.galrono.glmovie.exoplayer.clip.Clip;

import java.util.List;

public abstract class BaseSlideshowPlayer {

    protected ScaleType scaleType = null;

    public BaseSlideshowPlayer(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    abstract protected SlideshowPlayer.SlideshowView getOutputSurface();

    abstract protected RendererBuilder createDataSourceFactory(Context context);

    abstract protected BaseTrackStatusListener createRenderer(String tag, PlayerRenderer player, ExternalRenderingSurface surface);

    abstract protected boolean isPreview();

    abstract protected boolean loadImageClips(List<Clip> clips, ProgressListener progressCallback);

    abstract protected int computeTextureSize(int maxGlTextureSize, int outputW, int outputH);

    protected ScaleType getScaleType() {
        return scaleType;
    }

    public enum ScaleType {
        FIT_CENTER,
        CENTER_CROP,
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

}
