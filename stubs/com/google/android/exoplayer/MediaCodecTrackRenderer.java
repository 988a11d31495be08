// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Only the pieces the app names: the counters field, the decoder init error and the event
// listener. The app decodes through its own copy, glmovie.exoplayer.renderer.BaseRenderer.
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

  public interface EventListener {
    void onDecoderInitializationError(DecoderInitializationException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
        long initializationDurationMs);
  }

  public static class DecoderInitializationException extends Exception {
    public final String mimeType;
    public final boolean secureDecoderRequired;
    public final String decoderName;
    public final String diagnosticInfo;

    public DecoderInitializationException(MediaFormat mediaFormat, Throwable cause,
        boolean secureDecoderRequired, String decoderName) {
      super("Decoder init failed: " + decoderName + ", " + mediaFormat, cause);
      this.mimeType = mediaFormat.mimeType;
      this.secureDecoderRequired = secureDecoderRequired;
      this.decoderName = decoderName;
      // Always null in this stub; the library fills it from a MediaCodec.CodecException cause on
      // API 21 and up.
      this.diagnosticInfo = null;
    }
  }

  public final CodecCounters codecCounters = new CodecCounters();
}
