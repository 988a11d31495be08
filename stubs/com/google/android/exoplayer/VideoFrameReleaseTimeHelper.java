// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// No vsync snapping here: release times pass through unchanged.
package com.google.android.exoplayer;

import android.content.Context;

public final class VideoFrameReleaseTimeHelper {

  private boolean enabled;

  /**
   * The context is ignored here, while ExoPlayer reads the display refresh rate from it.
   */
  public VideoFrameReleaseTimeHelper(Context context) {
  }

  public void enable() {
    enabled = true;
  }

  public void disable() {
    enabled = false;
  }

  public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
    return unadjustedReleaseTimeNs;
  }
}
