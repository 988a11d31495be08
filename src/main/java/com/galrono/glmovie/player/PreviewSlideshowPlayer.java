/*
 * Player variant that draws to an on-screen PreviewGLSurfaceView. Renderers come from a
 * PlaybackRendererBuilder, track status goes through a MainThreadTrackStatusListener, and photo
 * clips are preloaded through ScreenBitmapLoader with progress forwarded to the caller. Texture
 * size follows the shorter output side.
 */
package com.galrono.glmovie.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.exoplayer.util.Util;
import com.galrono.glmovie.exoplayer.bitmaploader.ScreenBitmapLoader;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.mediapicker.model.Media;

import java.util.ArrayList;
import java.util.List;

public class PreviewSlideshowPlayer extends BaseSlideshowPlayer {

    private PreviewGLSurfaceView surfaceView;
    private Activity activity;
    private final String tag = PreviewSlideshowPlayer.class.getSimpleName();

    public PreviewSlideshowPlayer(PreviewGLSurfaceView previewGLSurfaceView) {
        super(null);
        surfaceView = previewGLSurfaceView;
        // Walks the view's context chain to find its hosting Activity; the field stays null if
        // none is found.
        activity = findActivity();
    }

    public PreviewSlideshowPlayer(PreviewGLSurfaceView previewGLSurfaceView, ScaleType scaleType) {
        super(scaleType);
        surfaceView = previewGLSurfaceView;
    }

    @Override
    protected SlideshowPlayer.SlideshowView getOutputSurface() {
        return surfaceView;
    }

    @Override
    protected RendererBuilder createDataSourceFactory(Context context) {
        String userAgent = Util.getUserAgent(context, "SlideshowPlayerPreview");
        return new PlaybackRendererBuilder(context, userAgent);
    }

    @Override
    protected BaseTrackStatusListener createRenderer(String tag, PlayerRenderer player, ExternalRenderingSurface surface) {
        return new MainThreadTrackStatusListener(tag, player, surface);
    }

    @Override
    protected boolean isPreview() {
        return true;
    }

    @Override
    protected boolean loadImageClips(List<Clip> imageClips, final ProgressListener progressCallback) {
        // Null or empty input is treated as success with nothing to load.
        if (imageClips == null || imageClips.isEmpty()) {
            return true;
        }

        List<String> imageUriStrings = new ArrayList<>();
        for (Clip clipInfo : imageClips) {
            // Every clip passed here must be a PhotoClip, or the cast throws ClassCastException.
            Media media = ((PhotoClip)clipInfo).getMedia();
            imageUriStrings.add(media.getInstanceUrl());
        }
        ScreenBitmapLoader.ProgressCallback callback = new ScreenBitmapLoader.ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                // The caller's listener is optional; progress is forwarded only when one is given.
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }
        };
        ScreenBitmapLoader.preloadAll(imageUriStrings, callback);
        // Always returns true; the outcome of preloadAll is not checked here.
        return true;
    }

    @Override
    protected int computeTextureSize(int maxGlTextureSize, int outputW, int outputH) {
        // Uses the shorter output side, capped by the GL limit; for 1920x1080 with a 4096 limit
        // the result is 1080.
        return Math.min(maxGlTextureSize, Math.min(outputW, outputH));
    }

    private Activity findActivity() {
        Activity activity = null;
        // Unwraps ContextWrapper layers via getBaseContext until an Activity turns up or the
        // context is no longer a wrapper.
        for (Context ctx = surfaceView.getContext();
                activity == null && ctx instanceof ContextWrapper; ) {
            activity = ctx instanceof Activity ? (Activity) ctx : null;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return activity;
    }
}
