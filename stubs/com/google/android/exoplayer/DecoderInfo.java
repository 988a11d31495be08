// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class DecoderInfo {
  public final String name;
  public final boolean adaptive;

  /* package */ DecoderInfo(String name, CodecCapabilities capabilities) {
    this.name = name;
    boolean adaptive = false;
    if (capabilities != null) {
      try {
        adaptive = capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback);
      } catch (RuntimeException e) {
        adaptive = false;
      }
    }
    this.adaptive = adaptive;
  }
}
