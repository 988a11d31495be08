/*
 * Glide BitmapTransformation that centre-crops each decoded frame to the requested size, drawing
 * into a bitmap taken from Glide's pool.
 */
package com.galrono.mediapicker.util.image.glide.transform.frame;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Centre-crops a video frame to the target size. The frame time is part of the id, so frames of
 * one video taken at different times are cached apart.
 */
public class GlideFrameTransformation extends BitmapTransformation {

    private final long frameTimeUs;

    public GlideFrameTransformation(Context context) {
        this(context, 0);
    }

    public GlideFrameTransformation(Context context, long frameTimeUs) {
        super(context);
        this.frameTimeUs = frameTimeUs;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A source bitmap without a config falls back to ARGB_8888, so the pool lookup has a
        // concrete format.
        Bitmap reused = pool.get(outWidth, outHeight, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        Bitmap result = TransformationUtils.centerCrop(reused, toTransform, outWidth, outHeight);
        // When centerCrop didn't draw into the pooled bitmap, that bitmap goes back to the pool,
        // or is recycled if the pool refuses it.
        if (reused != null && reused != result && !pool.put(reused)) {
            reused.recycle();
        }
        return result;
    }

    @Override
    public String getId() {
        // A frame at 1,500,000 µs gets a different id than a frame at 0, so Glide caches the two
        // crops separately.
        return "GlideFrameTransformation." + frameTimeUs;
    }
}
