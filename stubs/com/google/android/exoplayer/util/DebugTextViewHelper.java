// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// Only the Provider interface the app's player classes implement.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.BandwidthMeter;

public final class DebugTextViewHelper {

  public interface Provider {
    long getCurrentPosition();
    Format getFormat();
    BandwidthMeter getBandwidthMeter();
    CodecCounters getCodecCounters();
  }

  /**
   * No constructor is usable, unlike ExoPlayer's, which takes a provider and a TextView.
   */
  private DebugTextViewHelper() {}
}
