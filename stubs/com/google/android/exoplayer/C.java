// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.media.MediaExtractor;

public final class C {
  public static final long UNKNOWN_TIME_US = -1L;
  public static final long MATCH_LONGEST_US = -2L;
  public static final int SAMPLE_FLAG_SYNC = MediaExtractor.SAMPLE_FLAG_SYNC;
  public static final int SAMPLE_FLAG_ENCRYPTED = MediaExtractor.SAMPLE_FLAG_ENCRYPTED;
  public static final int SAMPLE_FLAG_DECODE_ONLY = 0x8000000;
  public static final int ENCODING_PCM_16BIT = 2;

  private C() {}
}
