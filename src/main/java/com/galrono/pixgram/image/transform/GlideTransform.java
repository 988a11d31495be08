/*
 * A Glide bitmap transformation that center-crops the source bitmap into an output-sized ARGB_8888
 * bitmap taken from Glide's bitmap pool.
 */
package com.galrono.pixgram.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Crops a clip's snapshot to fill its thumbnail cell.
 */
public class GlideTransform extends BitmapTransformation {

    public GlideTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Takes a reusable bitmap of the target size from the pool, and centerCrop scales and
        // trims the source so that it covers it fully.
        return TransformationUtils.centerCrop(pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888), toTransform, outWidth, outHeight);
    }

    @Override
    public String getId() {
        // Glide keys cached transformed results by this id, so it must stay stable and differ from
        // every other transformation's id.
        return "com.galrono.pixgram.image.transform.GlideTransform";
    }
}
