package com.galrono.glmovie.exoplayer;

import android.view.Surface;

/**
 * A render target handed to the renderers in message 1: the surface and the size it is drawn at.
 * The surface may be null when a slot has no view yet.
 */
public class ExoSurfaceHolder {
    private final Surface surface;
    private final int width;
    private final int height;

    public ExoSurfaceHolder(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
