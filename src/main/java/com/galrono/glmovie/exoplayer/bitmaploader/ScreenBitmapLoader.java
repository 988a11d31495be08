/*
 * Loads clip previews through PreviewImageManager at a fixed 1080x1080 target, capped by the
 * screen size. It ignores the size given through setSize. Execution and timeout failures return
 * the fallback bitmap with an error message. preloadAll warms the preview manager's disk cache at
 * the same size, so later loads can hit it.
 */
package com.galrono.glmovie.exoplayer.bitmaploader;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.PreviewImageManager;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.pixgram.PGApp;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class ScreenBitmapLoader extends BitmapLoader {

    private static final String tag = ScreenBitmapLoader.class.getSimpleName();
    /**
     * Read once when the class initializes, so later changes to the screen size are not picked up.
     */
    private static Point screenSize = AppUtils.getScreenSize(PGApp.getInstance());

    public ScreenBitmapLoader(Bitmap errorBitmap) {
        super(errorBitmap);
    }

    @Override
    public BitmapHolder load(PhotoClip imageClipInfo) throws InterruptedException {
        Bitmap bitmap;

        Point size = getTargetSize();

        String error = null;
        try {
            bitmap = PreviewImageManager.getInstance(PGApp.getInstance()).loadPreview(imageClipInfo.getMedia().getInstanceUrl(), size.x, size.y);
        } catch (ExecutionException e) {
            e.printStackTrace();
            error = String.format("Failed to load image %s", imageClipInfo.getMedia().getUri());
            AppUtils.Logger.errorThrowable(tag, error, e);
            bitmap = getErrorBitmap();

        } catch (TimeoutException e) {
            e.printStackTrace();
            error = String.format("Failed to load image %s", imageClipInfo.getMedia().getUri());
            AppUtils.Logger.errorThrowable(tag, error, e);
            bitmap = getErrorBitmap();
        }
        return new BitmapHolder(bitmap, error);
    }

    private static Point getTargetSize() {
        final int videoWidth = 1080;
        final int videoHeight = 1080;

        // Each axis is capped on its own. A 720x1280 screen gives 720x1080.
        int width = videoWidth <= screenSize.x ? videoWidth : screenSize.x;
        int height = videoHeight <= screenSize.y ? videoHeight : screenSize.y;
        return new Point(width, height);
    }

    /**
     * Builds the disk cache at the same target size load() uses. Progress is reported as a
     * percentage of instanceUris.
     */
    public static void preloadAll(final List<String> instanceUris, final ProgressCallback callback) {
        Point size = getTargetSize();
        PreviewImageManager.getInstance(PGApp.getInstance()).buildDiskCache(instanceUris, size.x, size.y, new PreviewImageManager.ProgressListener() {
            @Override
            public void onProgress(int count) {
                if(callback != null) {
                    // Integer percentage. Three done out of eight gives 37.
                    callback.onProgress(count * 100 / instanceUris.size());
                }
            }
        });
    }

    public interface ProgressCallback {
        public void onProgress(int progress);
    }
}
