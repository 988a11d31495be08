/*
 * Static helpers for slideshow setup: default text overlays and filter, the app-name watermark, an
 * audio sample-rate check, an asynchronous thumbnail probe for media, and a free-space check on
 * external storage. Each method stands alone, and none share state.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galrono.common.util.StorageUtils;
import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.mediapicker.util.image.glide.transform.frame.GlideFrameTransformation;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.FontUtils;
import com.galrono.pixgram.service.music.Track;
import com.vlog.makers.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PlayerUtils {

    public static TextOverlay createBlankText(Context context) {
        return new TextOverlay("", Color.WHITE, FontUtils.getTypeface(context, 3));
    }

    public static int getDefaultImageDuration(Context context) {
        // Fixed at 1000 ms; the context is not read.
        return 1000;
    }

    public static FilterInfo getDefaultFilter(Context context) {
        return FilterFactory.getFilter("none");
    }

    public static TextOverlay createAppWatermark(Context context) {
        TextOverlay watermark = new TextOverlay();
        watermark.text =  context.getString(R.string.app_name);
        watermark.typeface = FontUtils.getTypeface(context, 3);
        watermark.color = Color.WHITE;
        watermark.textSize = 80f;
        watermark.alignment = TextOverlay.Alignment.BOTTOM_RIGHT;
        // Long.MAX_VALUE keeps the watermark on screen for any slideshow length.
        watermark.durationMs = Long.MAX_VALUE;
        return watermark;
    }

    public static TextOverlay getWatermarkTextParam(Context context) {
        return createAppWatermark(context);
    }

    /**
     * Reads the format of the first track in the file at the track's download path and accepts
     * rates up to 48000 Hz; an IOException while opening the file leaves the result false.
     */
    public static boolean isSampleRateSupported(Track track) {
        boolean supported = false;
        MediaExtractor mex = new MediaExtractor();
        try {
            mex.setDataSource(track.getDownloadPath());
            MediaFormat f = mex.getTrackFormat(0);
            int sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            supported = sampleRate <= 48000;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return supported;
    }

    /**
     * Loads a 64x64 framed bitmap of the media through Glide on an AsyncTask background thread,
     * waiting at most 5 seconds, then tells the callback on the main thread whether a bitmap was
     * produced.
     */
    public static void loadThumbnail(final Media media, ThumbnailCallback listener) {
        final ThumbnailCallback callback = listener;
        AsyncTask loader = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                deliverResult((Bitmap)obj);
            }

            protected Bitmap loadBitmap(Object[] params) {
                Context context = PGApp.getInstance();
                Bitmap bitmap = null;
                // Any failure, including the 5-second timeout, is swallowed, so the bitmap stays
                // null and the callback receives false.
                try {
                    bitmap = Glide.with(context)
                            .load(media.getInstanceUrl())
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .skipMemoryCache(false)
                            .transform(new GlideFrameTransformation(context))
                            .into(64, 64)
                            .get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                }
                return bitmap;
            }

            protected void deliverResult(Bitmap bitmap) {
                // A null listener is allowed; the load still runs but no result is delivered.
                if (callback != null) {
                    callback.onResult(bitmap != null);
                }
            }
        };
        loader.execute();
    }

    /**
     * Validity is judged by whether a thumbnail can be decoded, so this shares loadThumbnail's
     * 5-second limit.
     */
    public static void checkSupported(Media media, ThumbnailCallback listener) {
        loadThumbnail(media, listener);
    }

    /**
     * Returns null when storage is usable, otherwise a localized message: first if external
     * storage is not mounted, else if fewer than 100 MiB (104,857,600 bytes) are free.
     */
    public static String getStorageError(Context context) {
        final long REQUIRE_SIZE = 100l*1024*1024;

        String error = null;
        if (!StorageUtils.isExternalStorageMounted()) {
            error = context.getString(R.string.error_external_storage_not_mounted);
        } else if(StorageUtils.getAvailableBytes() < REQUIRE_SIZE) {
            error = context.getString(R.string.error_external_storage_not_enough_for_production);
        }
        return error;
    }

    public interface ThumbnailCallback {
        void onResult(boolean valid);
    }
}
