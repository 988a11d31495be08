/*
 * Decodes a clip's photo with Glide at a size based on the requested dimensions, the clip's ROI,
 * and a cap derived from the device's large memory class. Glide's disk and memory caches are
 * bypassed, so each call decodes again. It waits up to 30 seconds and returns either the bitmap or
 * the error bitmap with a message. Interruption is passed on to the caller.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.mediapicker.model.Roi;
import com.galrono.pixgram.PGApp;

import java.util.concurrent.TimeUnit;

public class GlideBitmapLoader extends BitmapLoader {
    private final String tag = GlideBitmapLoader.class.getSimpleName();
    private final int maxBitmapSize;

    public GlideBitmapLoader(Bitmap errorBitmap) {
        super(errorBitmap);
        maxBitmapSize = computeMaxBitmapSize();
    }

    @Override
    public BitmapHolder load(PhotoClip imageClipInfo) throws InterruptedException {

        // An ROI that reports itself as invalid is treated as no crop.
        Roi roi = imageClipInfo.getMedia().getRoi();
        if(!imageClipInfo.getMedia().getRoi().isValid()) {
            // No ROI
            roi = null;
        }

        int width;
        // Each side defaults to 1280 when setSize was not given a positive value.
        if(getWidth() > 0) {
            width = getWidth();
        } else {
            width = 1280;
        }

        int height;
        if(getHeight() > 0) {
            height = getHeight();
        } else {
            height = 1280;
        }

        // Dividing by the ROI size makes the cropped region reach the target size. For example, an
        // ROI width of 0.5 turns 1280 into 2560 before the clamp.
        if(roi != null) {
            width /= roi.getWidth();
            height /= roi.getHeight();
        }

        // Each side is clamped on its own, so the aspect ratio can change when only one side
        // exceeds the cap.
        width = Math.min(width, maxBitmapSize);
        height = Math.min(height, maxBitmapSize);

        Bitmap bitmap;
        String error = null;
        try {
            AppUtils.Logger.debugWithThread(tag, String.format("Load image %s into (%d %d)", imageClipInfo.getMedia().getUri(), width, height));
            bitmap = Glide.with(PGApp.getInstance()).load(imageClipInfo.getMedia().getUri())
                    .asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(width, height)
                    .get(30, TimeUnit.SECONDS);
            // A null result gets an error message but no fallback bitmap.
            if(bitmap != null) {
                AppUtils.Logger.debugWithThread(tag, String.format("Load image from Glide, bitmap size %d %d", bitmap.getWidth(), bitmap.getHeight()));
            } else {
                error = String.format("Load image timeout %s", imageClipInfo.getMedia().getUri());
            }
        } catch (InterruptedException e) {
            AppUtils.Logger.infoThrowable(tag, "interrupted", e);
            throw e;
        } catch (Exception e) {
            error = String.format("Failed to load image %s", imageClipInfo.getMedia().getUri());
            AppUtils.Logger.errorThrowable(tag, error, e);
            bitmap = getErrorBitmap();
        }

        return new BitmapHolder(bitmap, error);
    }


    /**
     * getLargeMemoryClass is in megabytes. A 256 MB device falls in the middle tier and gets a
     * 2160 cap.
     */
    private int computeMaxBitmapSize() {
        ActivityManager am = (ActivityManager) PGApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        int largerMemoryClass = am.getLargeMemoryClass();
        int maxSize = 0;
        if(largerMemoryClass >=  384) {
            // 4k + size
            maxSize = 4096;
        } else if(largerMemoryClass >=  192) {
            // UHD size
            maxSize = 2160;
        } else {
            // HD size
            maxSize = 1280;
        }
        return maxSize;
    }
}
