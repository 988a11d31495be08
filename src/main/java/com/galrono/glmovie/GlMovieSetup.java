/*
 * Runs the library's one-time startup across the image, style, filter and player subsystems, and
 * sizes drawing relative to a 1080-pixel reference.
 */
package com.galrono.glmovie;

import android.content.Context;

import com.galrono.glmovie.filter.FilterManager;
import com.galrono.glmovie.modle.StyleManager;
import com.galrono.glmovie.player.SlideshowPlayer;

public class GlMovieSetup {
    private static boolean initialized = false;

    public static void init(Context context) {
        PreviewImageManager.init(context);
        StyleManager.ensureLoaded(context);
        FilterManager.init(context);
        SlideshowPlayer.disableSecureDecoders();
        initialized = true;
    }

    /**
     * Shorter side divided by 1080, e.g. 1280x720 gives 720 / 1080 = 0.667.
     */
    public static float scaleFactor(int outputW, int outputH) {
        return Math.min(outputW, outputH) / 1080.0f;
    }
}
