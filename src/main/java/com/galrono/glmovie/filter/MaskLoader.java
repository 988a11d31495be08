/*
 * Opens an asset stream, decodes it with BitmapFactory and closes the stream in every case,
 * including when decoding throws.
 */
package com.galrono.glmovie.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Loads a filter mask image from the assets. The masks shipped here are plain images and are
 * loaded as they are.
 */
public class MaskLoader {

    public static Bitmap loadMask(Context context, String assetPath)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        InputStream is = context.getAssets().open(assetPath);
        try {
            Bitmap mask = BitmapFactory.decodeStream(is);
            // decodeStream returns null for data it cannot decode; turning that into an
            // IOException means callers never receive a null mask.
            if (mask == null) {
                throw new IOException("Cannot decode mask " + assetPath);
            }
            return mask;
        } finally {
            is.close();
        }
    }
}
