// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.annotation.TargetApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's MediaFormat, this stub overrides neither equals nor hashCode, so two
 * formats holding the same values are unequal unless they are the same object.
 */
public final class MediaFormat {

  public static final int NO_VALUE = -1;
  public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

  public final String trackId;
  public final String mimeType;
  public final int bitrate;
  public final int maxInputSize;
  public final long durationUs;
  public final List<byte[]> initializationData;
  public final boolean adaptive;
  public final int width;
  public final int height;
  public final int rotationDegrees;
  public final float pixelWidthHeightRatio;
  public final int maxWidth;
  public final int maxHeight;
  public final int channelCount;
  public final int sampleRate;
  public final int pcmEncoding;
  public final String language;

  private android.media.MediaFormat frameworkMediaFormat;

  public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
      int maxInputSize, long durationUs, int width, int height, List<byte[]> initializationData,
      int rotationDegrees, float pixelWidthHeightRatio) {
    return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
        rotationDegrees, pixelWidthHeightRatio, NO_VALUE, NO_VALUE, null, initializationData,
        false, NO_VALUE, NO_VALUE, NO_VALUE);
  }

  public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
      int maxInputSize, long durationUs, int channelCount, int sampleRate,
      List<byte[]> initializationData, String language, int pcmEncoding) {
    return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, NO_VALUE,
        NO_VALUE, NO_VALUE, NO_VALUE, channelCount, sampleRate, language, initializationData,
        false, NO_VALUE, NO_VALUE, pcmEncoding);
  }

  public static MediaFormat createImageFormat(String trackId, String mimeType, int bitrate,
      long durationUs, List<byte[]> initializationData, String language) {
    return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, durationUs, NO_VALUE, NO_VALUE,
        NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language, initializationData, false, NO_VALUE,
        NO_VALUE, NO_VALUE);
  }

  /**
   * Builds the format from what android.media.MediaExtractor reports for a track (stand-in
   * helper for ExtractorSampleSource).
   */
  @TargetApi(16)
  public static MediaFormat createFromFrameworkMediaFormat(String trackId,
      android.media.MediaFormat format) {
    String mimeType = format.getString(android.media.MediaFormat.KEY_MIME);
    List<byte[]> initializationData = new ArrayList<>();
    for (int i = 0; format.containsKey("csd-" + i); i++) {
      ByteBuffer buffer = format.getByteBuffer("csd-" + i);
      byte[] data = new byte[buffer.limit()];
      buffer.get(data);
      // After get the position sits at the limit; flip sets the limit to that position and the
      // position back to zero, so the framework format's buffer can be read again.
      buffer.flip();
      initializationData.add(data);
    }
    MediaFormat mediaFormat = new MediaFormat(trackId, mimeType, NO_VALUE,
        getInteger(format, android.media.MediaFormat.KEY_MAX_INPUT_SIZE),
        format.containsKey(android.media.MediaFormat.KEY_DURATION)
            ? format.getLong(android.media.MediaFormat.KEY_DURATION) : C.UNKNOWN_TIME_US,
        getInteger(format, android.media.MediaFormat.KEY_WIDTH),
        getInteger(format, android.media.MediaFormat.KEY_HEIGHT),
        getInteger(format, "rotation-degrees"), NO_VALUE,
        getInteger(format, android.media.MediaFormat.KEY_CHANNEL_COUNT),
        getInteger(format, android.media.MediaFormat.KEY_SAMPLE_RATE),
        format.containsKey(android.media.MediaFormat.KEY_LANGUAGE)
            ? format.getString(android.media.MediaFormat.KEY_LANGUAGE) : null,
        initializationData, false, NO_VALUE, NO_VALUE,
        getInteger(format, "pcm-encoding"));
    // The very object passed in is kept, so getFrameworkMediaFormatV16 returns it instead of
    // building one, and changes made to it elsewhere show through.
    mediaFormat.frameworkMediaFormat = format;
    return mediaFormat;
  }

  private static int getInteger(android.media.MediaFormat format, String key) {
    return format.containsKey(key) ? format.getInteger(key) : NO_VALUE;
  }

  /* package */ MediaFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
      long durationUs, int width, int height, int rotationDegrees, float pixelWidthHeightRatio,
      int channelCount, int sampleRate, String language, List<byte[]> initializationData,
      boolean adaptive, int maxWidth, int maxHeight, int pcmEncoding) {
    this.trackId = trackId;
    this.mimeType = mimeType;
    this.bitrate = bitrate;
    this.maxInputSize = maxInputSize;
    this.durationUs = durationUs;
    this.width = width;
    this.height = height;
    this.rotationDegrees = rotationDegrees;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.language = language;
    this.initializationData = initializationData == null
        ? Collections.<byte[]>emptyList() : initializationData;
    this.adaptive = adaptive;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.pcmEncoding = pcmEncoding;
  }

  @TargetApi(16)
  public final android.media.MediaFormat getFrameworkMediaFormatV16() {
    if (frameworkMediaFormat == null) {
      android.media.MediaFormat format = new android.media.MediaFormat();
      format.setString(android.media.MediaFormat.KEY_MIME, mimeType);
      if (language != null) {
        format.setString(android.media.MediaFormat.KEY_LANGUAGE, language);
      }
      maybeSetInteger(format, android.media.MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
      maybeSetInteger(format, android.media.MediaFormat.KEY_WIDTH, width);
      maybeSetInteger(format, android.media.MediaFormat.KEY_HEIGHT, height);
      maybeSetInteger(format, "rotation-degrees", rotationDegrees);
      maybeSetInteger(format, android.media.MediaFormat.KEY_MAX_WIDTH, maxWidth);
      maybeSetInteger(format, android.media.MediaFormat.KEY_MAX_HEIGHT, maxHeight);
      maybeSetInteger(format, android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);
      maybeSetInteger(format, android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
      for (int i = 0; i < initializationData.size(); i++) {
        format.setByteBuffer("csd-" + i, ByteBuffer.wrap(initializationData.get(i)));
      }
      if (durationUs != C.UNKNOWN_TIME_US) {
        format.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
      }
      frameworkMediaFormat = format;
    }
    return frameworkMediaFormat;
  }

  private static void maybeSetInteger(android.media.MediaFormat format, String key, int value) {
    if (value != NO_VALUE) {
      format.setInteger(key, value);
    }
  }

  @Override
  public String toString() {
    return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + maxInputSize
        + ", " + width + ", " + height + ", " + rotationDegrees + ", " + pixelWidthHeightRatio
        + ", " + channelCount + ", " + sampleRate + ", " + language + ", " + durationUs + ")";
  }
}
