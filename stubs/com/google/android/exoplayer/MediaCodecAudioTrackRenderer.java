// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Only its EventListener is named by the app; the app plays audio with its own renderers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.audio.AudioTrack;

/**
 * Abstract here and not a MediaClock, unlike the library's instantiable class.
 */
public abstract class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

  public static final int MSG_SET_VOLUME = 1;

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    void onAudioTrackInitializationError(AudioTrack.InitializationException e);
    void onAudioTrackWriteError(AudioTrack.WriteException e);
    void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
  }
}
