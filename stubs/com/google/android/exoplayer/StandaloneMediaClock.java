// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.os.SystemClock;

/* package */ final class StandaloneMediaClock implements MediaClock {
  private boolean started;
  private long positionUs;
  private long deltaUs;

  public void start() {
    if (!started) {
      started = true;
      deltaUs = elapsedRealtimeMinus(positionUs);
    }
  }

  public void stop() {
    if (started) {
      positionUs = elapsedRealtimeMinus(deltaUs);
      started = false;
    }
  }

  public void setPositionUs(long timeUs) {
    this.positionUs = timeUs;
    deltaUs = elapsedRealtimeMinus(timeUs);
  }

  @Override
  public long getPositionUs() {
    return started ? elapsedRealtimeMinus(deltaUs) : positionUs;
  }

  private long elapsedRealtimeMinus(long toSubtractUs) {
    return SystemClock.elapsedRealtime() * 1000 - toSubtractUs;
  }
}
