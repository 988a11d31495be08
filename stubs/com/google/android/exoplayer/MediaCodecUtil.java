// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.HashMap;
import java.util.Map;

@TargetApi(21)
public final class MediaCodecUtil {

  public static class DecoderQueryException extends Exception {
    private DecoderQueryException(Throwable cause) {
      super("Failed to query underlying media codecs", cause);
    }
  }

  private static final Map<String, DecoderInfo> decoderInfoCache = new HashMap<>();

  private MediaCodecUtil() {}

  public static synchronized DecoderInfo getDecoderInfo(String mimeType, boolean secure)
      throws DecoderQueryException {
    String key = mimeType + (secure ? "/secure" : "");
    if (decoderInfoCache.containsKey(key)) {
      return decoderInfoCache.get(key);
    }
    DecoderInfo decoderInfo = null;
    try {
      // Unlike the library, which also works below API 21 and skips decoders it knows to be
      // unusable, this stub reads only the API 21 codec list and takes the first non-encoder whose
      // type matches.
      MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
      for (MediaCodecInfo codecInfo : codecInfos) {
        if (codecInfo.isEncoder()) {
          continue;
        }
        for (String supportedType : codecInfo.getSupportedTypes()) {
          if (supportedType.equalsIgnoreCase(mimeType)) {
            MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType(supportedType);
            boolean secureSupported = capabilities.isFeatureSupported(
                MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
            if (secure == secureSupported || !secure) {
              decoderInfo = new DecoderInfo(codecInfo.getName(), capabilities);
              break;
            }
          }
        }
        if (decoderInfo != null) {
          break;
        }
      }
    } catch (RuntimeException e) {
      throw new DecoderQueryException(e);
    }
    decoderInfoCache.put(key, decoderInfo);
    return decoderInfo;
  }

  public static void warmDecoderInfoCache(String mimeType, boolean secure) {
    try {
      getDecoderInfo(mimeType, secure);
    } catch (DecoderQueryException e) {
      android.util.Log.e("MediaCodecUtil", "Codec warming failed", e);
    }
  }
}
