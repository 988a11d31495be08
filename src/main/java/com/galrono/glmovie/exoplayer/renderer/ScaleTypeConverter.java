/*
 * Maps ImageView and player scale types onto the renderer's two scale modes. Null stays null,
 * CENTER_CROP and FIT_CENTER map to themselves, and any other value falls back to FIT_CENTER.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.widget.ImageView;

import com.galrono.glmovie.player.BaseSlideshowPlayer;

public class ScaleTypeConverter {
    public static ClipTrackRenderer.ScaleType fromImageViewScaleType(ImageView.ScaleType scaleType) {
        ClipTrackRenderer.ScaleType result = null;
        if(scaleType == null) {
            result = null;
        } else {
            switch (scaleType) {
                case CENTER_CROP:
                    result = ClipTrackRenderer.ScaleType.CENTER_CROP;
                    break;
                case FIT_CENTER:
                    result = ClipTrackRenderer.ScaleType.FIT_CENTER;
                    break;
                // For example, ImageView's FIT_XY or CENTER has no renderer counterpart and is
                // shown as FIT_CENTER.
                default:
                    result = ClipTrackRenderer.ScaleType.FIT_CENTER;
            }
        }
        return result;
    }

    public static ClipTrackRenderer.ScaleType fromPlayerScaleType(BaseSlideshowPlayer.ScaleType scaleType) {
        ClipTrackRenderer.ScaleType result = null;
        if(scaleType == null) {
            result = null;
        } else {
            switch (scaleType) {
                case CENTER_CROP:
                    result = ClipTrackRenderer.ScaleType.CENTER_CROP;
                    break;
                case FIT_CENTER:
                    result = ClipTrackRenderer.ScaleType.FIT_CENTER;
                    break;
                default:
                    result = ClipTrackRenderer.ScaleType.FIT_CENTER;
            }
        }
        return result;
    }
}
