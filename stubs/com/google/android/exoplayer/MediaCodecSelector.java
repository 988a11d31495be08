// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import com.google.android.exoplayer.MediaCodecUtil.DecoderQueryException;

public interface MediaCodecSelector {

  MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    private static final String RAW_DECODER_NAME = "OMX.google.raw.decoder";

    @Override
    public DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
        throws DecoderQueryException {
      return MediaCodecUtil.getDecoderInfo(mimeType, requiresSecureDecoder);
    }

    @Override
    public DecoderInfo getPassthroughDecoderInfo() throws DecoderQueryException {
      return new DecoderInfo(RAW_DECODER_NAME, null);
    }
  };

  DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
      throws DecoderQueryException;

  DecoderInfo getPassthroughDecoderInfo() throws DecoderQueryException;
}
