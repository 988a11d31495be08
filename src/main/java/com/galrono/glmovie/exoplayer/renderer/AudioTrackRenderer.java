/*
 * Decodes an audio track with MediaCodec through BaseRenderer and hands the decoded bytes to an
 * AudioMixer sink instead of a playback device. The input and output format callbacks record the
 * PCM encoding, channel count and sample rate. processOutputBuffer passes these to the sink with
 * each buffer, together with a timeline time taken from the clip playing at the render position.
 * Enabling, disabling, discontinuities and end of stream are forwarded to the sink, and the shared
 * encoding clock can end the track before the decoder does.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.util.MimeTypes;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.encoder.AudioMixer;
import com.galrono.glmovie.exoplayer.clip.Clip;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioTrackRenderer extends BaseRenderer {
  public interface Listener extends EventListener {

  }

  private static final String TAG = AudioTrackRenderer.class.getSimpleName();

  /**
   * Receives each decoded buffer that is fed; it is switched on and off with this renderer and
   * reset on every discontinuity.
   */
  private final AudioMixer.AudioSink audioMixerBufferFeeder;

  /**
   * Clock shared with the encoder; isEnded compares its position against the track duration.
   */
  private final MediaClock encodingClock;

  private final AudioTrackRenderer.Listener eventListener;

  /**
   * Non-null only after configureCodec took the raw-output path; onOutputFormatChanged then reads
   * the MIME type, channel count and sample rate from it rather than from the codec's output
   * format.
   */
  private MediaFormat passthroughFormat;
  private boolean pcmOutputRequired;
  private boolean discontinuityPending;
  private long discontinuityPositionUs;

  private int channelCount;
  private int sampleRate;
  private String outputMimeType;
  private int pcmEncoding;
  /**
   * Render position of the last buffer sent to the sink; starting at -1 lets the first buffer
   * through.
   */
  private long lastFedPositionUs = -1;


  public AudioTrackRenderer(AudioMixer.AudioSink audioTrack, MediaCodecSelector mediaCodecSelector, Handler eventHandler,
                            AudioTrackRenderer.Listener eventListener, List<Clip> clips,
                            long encodeDurationUs, SampleSourceFactory extractorSampleSourceFactory,
                            MediaClock encodingClock) {
    super(mediaCodecSelector, null, true, eventHandler, eventListener,
        clips, encodeDurationUs, extractorSampleSourceFactory, false);
    audioMixerBufferFeeder = audioTrack;
    this.eventListener = eventListener;
    this.encodingClock = encodingClock;
  }

  @Override
  protected boolean supportsFormat(MediaCodecSelector mediaCodecSelector, com.google.android.exoplayer.MediaFormat mediaFormat)
      throws MediaCodecUtil.DecoderQueryException {
    String mimeType = mediaFormat.mimeType;
    if (!MimeTypes.isAudio(mimeType)) {
      return false;
    } else {
      // Because && binds tighter than ||, this accepts an unknown audio type, or a type that is
      // supported for passthrough when a passthrough decoder exists; anything else needs a regular
      // decoder from the selector.
      if("audio/x-unknown".equals(mimeType) || this.supportsMimeType(mimeType) && mediaCodecSelector.getPassthroughDecoderInfo() != null) {
        return true;
      } else {
        DecoderInfo audioElement = mediaCodecSelector.getDecoderInfo(mimeType, false);
        return audioElement != null;
      }
    }
  }

  @Override
  protected DecoderInfo getDecoderInfo(MediaCodecSelector decoderElement, String mimeType, boolean requiresSecureDecoder)
      throws MediaCodecUtil.DecoderQueryException {
    // Cleared before each decoder lookup, so configureCodec then configures the codec with the
    // format unchanged and sets passthroughFormat to null.
    pcmOutputRequired = false;

    return super.getDecoderInfo(decoderElement, mimeType, requiresSecureDecoder);
  }

  protected boolean supportsMimeType(String mimeType) {
    return false;
  }

  @Override
  protected void configureCodec(MediaCodec codec, boolean codecIsAdaptive, MediaFormat format,
                                MediaCrypto crypto) {
    String formatMimeType = format.getString("mime");
    // On the raw-output path the codec is configured as audio/raw. The original MIME type is then
    // written back into the same format object, which is kept as passthroughFormat so output
    // format handling reports the source type.
    if (pcmOutputRequired) {
      format.setString("mime", "audio/raw");
      codec.configure(format, null, crypto, 0);
      format.setString("mime", formatMimeType);
      passthroughFormat = format;
    } else {
      codec.configure(format, null, crypto, 0);
      passthroughFormat = null;
    }
  }

  @Override
  protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
    super.onInputFormatChanged(holder);
    // Raw input keeps its declared PCM encoding; for any other input the codec does the decoding,
    // and the fixed encoding value 2 is passed to the sink.
    this.pcmEncoding = "audio/raw".equals(holder.format.mimeType) ? holder.format.pcmEncoding : 2;
  }

  @Override
  protected void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
    boolean passthrough = this.passthroughFormat != null;
    this.outputMimeType = passthrough ? this.passthroughFormat.getString("mime") : "audio/raw";
    MediaFormat mediaFormatToUse =  passthrough ? passthroughFormat : outputFormat;
    this.channelCount = mediaFormatToUse.getInteger("channel-count");
    this.sampleRate = mediaFormatToUse.getInteger("sample-rate");
  }

  @Override
  protected void onStarted() {
    AppUtils.Logger.debug(TAG, "onStarted");
    super.onStarted();
  }

  @Override
  protected void onStopped() {
    AppUtils.Logger.debug(TAG, "onStopped");
    super.onStopped();
  }


  @Override
  protected boolean isEnded() {
    // The track ends when BaseRenderer reports the end or when the encoding clock reaches the
    // duration. With a duration of 10,000,000 µs, a clock reading of 10,000,000 ends the track
    // even if decoded buffers remain.
    return super.isEnded() || encodingClock.getPositionUs() >= getDurationUs();
  }

  @Override
  protected boolean isReady() {
    return super.isReady();
  }

  @Override
  protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("onEnabled %d", positionUs));
    super.onEnabled(track, positionUs, joining);

    // The sink is switched on after the base renderer is enabled; onDisabled switches it off
    // before the base renderer is disabled.
    audioMixerBufferFeeder.setEnabled(true);
  }

  @Override
  protected void onDisabled() throws ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("onDisabled"));
    audioMixerBufferFeeder.setEnabled(false);
    super.onDisabled();
  }

  @Override
  protected void onDiscontinuity(long positionUs) throws ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("onDiscontinuity %d", positionUs));
    super.onDiscontinuity(positionUs);
    // Audio queued in the mixer belongs to the position before the jump, so it is dropped; the new
    // position and a pending flag are recorded.
    audioMixerBufferFeeder.reset();

    discontinuityPositionUs = positionUs;
    discontinuityPending = true;
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip) throws ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("processOutputBuffer positionUs %d, buf presentationTimeUs %d, state %d", positionUs, bufferInfo.presentationTimeUs, getState()));
    // Codec config buffers carry no samples, so on the raw-output path they are released without
    // feeding.
    if (this.pcmOutputRequired && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
      codec.releaseOutputBuffer(bufferIndex, false);
      return true; // consume the buffer
    }
    else if (shouldSkip) {
      AppUtils.Logger.debug(TAG, String.format("processOutputBuffer, skip"));
      // Skipped buffers and empty buffers are released without rendering and counted in
      // skippedOutputBufferCount.
      codec.releaseOutputBuffer(bufferIndex, false);
      ++this.codecCounters.skippedOutputBufferCount;
      return true; // consume the buffer
    }
    else if (bufferInfo.size <= 0) {
      AppUtils.Logger.debug(TAG, String.format("processOutputBuffer, skip, buffer size is 0"));
      codec.releaseOutputBuffer(bufferIndex, false);
      ++this.codecCounters.skippedOutputBufferCount;
      return true; // consume the buffer
    }
    else {
      Clip currClip = findClipAt(positionUs);
      // When no clip covers the render position, the buffer cannot be given a timeline time and is
      // dropped.
      if (currClip == null) {
        AppUtils.Logger.debug(TAG, String.format("processOutputBuffer, skip, no current clip"));
        codec.releaseOutputBuffer(bufferIndex, false);
        ++this.codecCounters.skippedOutputBufferCount;
        return true;
      }

      // Maps the buffer's time in its source file to timeline time. For example,
      // presentationTimeUs 5,200,000 with seek start 5,000,000 and clip playback position
      // 2,000,000 gives 2,200,000.
      long playTimeUs = bufferInfo.presentationTimeUs - currClip.getSeekStartTimeUs() + currClip.getPlaybackPositionUs();

      // feed each render position only once
      if (lastFedPositionUs != positionUs) {
        audioMixerBufferFeeder.feed(buffer, bufferInfo.offset, bufferInfo.size, sampleRate, pcmEncoding, channelCount, playTimeUs);
        codec.releaseOutputBuffer(bufferIndex, false);
        lastFedPositionUs = positionUs;
        return true;
      }

      AppUtils.Logger.debug(TAG, String.format("processOutputBuffer, return false, time %d has been feed", lastFedPositionUs));
      // The buffer is left unreleased and false reports it as not consumed, so at most one buffer
      // reaches the sink per render position.
      return false;
    }
  }

  @Override
  protected void onOutputStreamEnded() {
    AppUtils.Logger.debugWithThread(TAG, "onOutputStreamEnded" );
    // Tells the sink that this track will deliver no more audio.
    audioMixerBufferFeeder.setEndOfStream();
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {

  }
}
