// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

public final class CodecCounters {
  public int codecInitCount;
  public int codecReleaseCount;
  public int inputBufferCount;
  public int outputFormatChangedCount;
  public int outputBuffersChangedCount;
  public int renderedOutputBufferCount;
  public int skippedOutputBufferCount;
  public int droppedOutputBufferCount;
  public int maxConsecutiveDroppedOutputBufferCount;

  public synchronized void ensureUpdated() {
    // Fields are written on the playback thread; this only fences them.
  }

  @Override
  public String toString() {
    return "cic:" + codecInitCount + " crc:" + codecReleaseCount + " ibc:" + inputBufferCount
        + " ofc:" + outputFormatChangedCount + " obc:" + outputBuffersChangedCount
        + " ren:" + renderedOutputBufferCount + " sob:" + skippedOutputBufferCount
        + " dob:" + droppedOutputBufferCount + " mcdob:" + maxConsecutiveDroppedOutputBufferCount;
  }
}
