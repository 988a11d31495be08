// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public final class SampleHolder {

  public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
  public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
  public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

  public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
  public ByteBuffer data;
  public int size;
  public int flags;
  public long timeUs;

  private final int bufferReplacementMode;

  public SampleHolder(int bufferReplacementMode) {
    this.bufferReplacementMode = bufferReplacementMode;
  }

  public boolean ensureSpaceForWrite(int length) {
    if (data != null && data.capacity() - data.position() >= length) {
      return true;
    }
    int capacity = (data == null ? 0 : data.position()) + length;
    ByteBuffer newData = bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT
        ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    if (data != null) {
      int position = data.position();
      data.position(0);
      data.limit(position);
      newData.put(data);
    }
    data = newData;
    // With replacement mode DISABLED this stub still swaps in a larger heap buffer and only
    // reports false, while ExoPlayer throws IllegalStateException instead of allocating.
    return bufferReplacementMode != BUFFER_REPLACEMENT_MODE_DISABLED;
  }

  public boolean isDecodeOnly() {
    return (flags & C.SAMPLE_FLAG_DECODE_ONLY) != 0;
  }

  public boolean isSyncFrame() {
    return (flags & C.SAMPLE_FLAG_SYNC) != 0;
  }

  public void clearData() {
    if (data != null) {
      data.clear();
    }
  }
}
