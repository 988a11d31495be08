/*
 * Pairs a decoded bitmap with an error message that the loaders here leave null on success.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

import android.graphics.Bitmap;

public class BitmapHolder{
    public Bitmap bitmap;
    public String error;

    public BitmapHolder(Bitmap bitmap, String error) {
        this.bitmap = bitmap;
        this.error = error;
    }
}
