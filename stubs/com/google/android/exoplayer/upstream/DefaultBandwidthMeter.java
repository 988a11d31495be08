// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter {

  private final Handler eventHandler;
  private final EventListener eventListener;

  private long bytesAccumulator;
  private long startTimeMs;
  private long bitrateEstimate;
  private int streamCount;

  public DefaultBandwidthMeter() {
    this(null, null);
  }

  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    bitrateEstimate = NO_ESTIMATE;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized void onTransferStart() {
    if (streamCount == 0) {
      startTimeMs = SystemClock.elapsedRealtime();
    }
    streamCount++;
  }

  @Override
  public synchronized void onBytesTransferred(int bytes) {
    bytesAccumulator += bytes;
  }

  @Override
  public synchronized void onTransferEnd() {
    if (streamCount <= 0) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    final int elapsedMs = (int) (nowMs - startTimeMs);
    if (elapsedMs > 0) {
      // The estimate is only the latest transfer's rate, so 500000 bytes in 2000 ms gives 2000000,
      // while ExoPlayer takes a weighted median of past samples.
      bitrateEstimate = bytesAccumulator * 8000 / elapsedMs;
    }
    final long bytes = bytesAccumulator;
    final long bitrate = bitrateEstimate;
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
        }
      });
    }
    if (--streamCount > 0) {
      startTimeMs = nowMs;
    }
    bytesAccumulator = 0;
  }
}
