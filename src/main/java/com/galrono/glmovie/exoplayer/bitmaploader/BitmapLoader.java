/*
 * Base class for strategies that turn a PhotoClip into a BitmapHolder. It holds a fallback bitmap
 * for subclasses to return on failure and an optional target size that each subclass may read or
 * ignore.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

import android.graphics.Bitmap;

import com.galrono.glmovie.exoplayer.clip.PhotoClip;

abstract public class BitmapLoader {
    private Bitmap errorBitmap;

    public BitmapLoader(Bitmap errorBitmap) {
        this.errorBitmap = errorBitmap;
    }

    /**
     * A value of zero or less leaves the size unset, and GlideBitmapLoader then uses its own
     * default.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public Bitmap getErrorBitmap() {
        return errorBitmap;
    }

    /**
     * Runs on the loader thread and may block. It throws InterruptedException so a cancelled load
     * can stop.
     */
    abstract public BitmapHolder load(PhotoClip imageClipInfo) throws InterruptedException;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int width;
    private int height;
}
