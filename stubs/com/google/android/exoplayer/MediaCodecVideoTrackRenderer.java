// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Only its EventListener is named by the app; the app renders video with its own VideoRenderer.
package com.google.android.exoplayer;

import android.view.Surface;

/**
 * Abstract with no constructors here, unlike the library's instantiable class.
 */
public abstract class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  public static final int MSG_SET_SURFACE = 1;

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    void onDroppedFrames(int count, long elapsed);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
        float pixelWidthHeightRatio);
    void onDrawnToSurface(Surface surface);
  }
}
