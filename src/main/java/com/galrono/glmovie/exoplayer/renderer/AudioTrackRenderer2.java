package com.galrono.glmovie.exoplayer.renderer;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.util.MimeTypes;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Preview audio: decodes clip audio and plays it through an android.media.AudioTrack. The renderer
 * built with useAsClock drives the playback position while it has a track.
 */
@TargetApi(21)
public class AudioTrackRenderer2 extends BaseRenderer implements MediaClock {

    public interface Listener extends EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    private static final String TAG = AudioTrackRenderer2.class.getSimpleName();

    private final Listener eventListener;
    private final boolean useAsClock;

    private android.media.AudioTrack audioTrack;
    private int sampleRate;
    private int channelCount;
    private float volume = 1.0f;
    private int pendingOffset = -1;
    private long startPositionUs;
    private long lastPositionUs;

    public AudioTrackRenderer2(MediaCodecSelector mediaCodecSelector, Handler eventHandler,
                               Listener eventListener, List<Clip> clips, long durationUs,
                               SampleSourceFactory extractorSampleSourceFactory, boolean useAsClock) {
        super(mediaCodecSelector, null, true, eventHandler, eventListener,
                clips, durationUs, extractorSampleSourceFactory, false);
        this.eventListener = eventListener;
        this.useAsClock = useAsClock;
    }

    @Override
    protected boolean supportsFormat(MediaCodecSelector mediaCodecSelector, MediaFormat mediaFormat)
            throws MediaCodecUtil.DecoderQueryException {
        String mimeType = mediaFormat.mimeType;
        return MimeTypes.isAudio(mimeType) && ("audio/x-unknown".equals(mimeType)
                || mediaCodecSelector.getDecoderInfo(mimeType, false) != null);
    }

    @Override
    protected void configureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                  android.media.MediaFormat format, MediaCrypto crypto) {
        codec.configure(format, null, crypto, 0);
    }

    @Override
    protected void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat outputFormat) {
        int newChannelCount = outputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
        int newSampleRate = outputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
        if (audioTrack != null && newChannelCount == channelCount && newSampleRate == sampleRate) {
            return;
        }
        releaseAudioTrack();
        channelCount = newChannelCount;
        sampleRate = newSampleRate;
        int channelConfig = getChannelConfig(channelCount);
        int bufferSize = Math.max(android.media.AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT), 4096) * 4;
        try {
            audioTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    android.media.AudioTrack.MODE_STREAM);
            audioTrack.setVolume(volume);
            if (getState() == STATE_STARTED) {
                audioTrack.play();
            }
        } catch (RuntimeException e) {
            audioTrack = null;
            notifyInitializationError(new AudioTrack.InitializationException(
                    android.media.AudioTrack.STATE_UNINITIALIZED, sampleRate, channelConfig, bufferSize));
        }
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
                                          ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo,
                                          int bufferIndex, boolean shouldSkip) throws ExoPlaybackException {
        if (shouldSkip || bufferInfo.size <= 0 || audioTrack == null
                || mapToPlaybackPositionUs(bufferInfo.presentationTimeUs) == -1) {
            // Outside every clip of this source, or nothing to play.
            codec.releaseOutputBuffer(bufferIndex, false);
            codecCounters.skippedOutputBufferCount++;
            pendingOffset = -1;
            return true;
        }
        if (getState() != STATE_STARTED) {
            // Kept until playback starts.
            return false;
        }
        if (pendingOffset < 0) {
            pendingOffset = bufferInfo.offset;
        }
        int end = bufferInfo.offset + bufferInfo.size;
        buffer.limit(end);
        buffer.position(pendingOffset);
        int written = audioTrack.write(buffer, end - pendingOffset, android.media.AudioTrack.WRITE_NON_BLOCKING);
        if (written < 0) {
            notifyWriteError(new AudioTrack.WriteException(written));
            throw new ExoPlaybackException(new AudioTrack.WriteException(written));
        }
        pendingOffset += written;
        if (pendingOffset >= end) {
            codec.releaseOutputBuffer(bufferIndex, false);
            codecCounters.renderedOutputBufferCount++;
            pendingOffset = -1;
            return true;
        }
        return false;
    }

    @Override
    protected void onStarted() {
        AppUtils.Logger.debug(TAG, "onStarted");
        super.onStarted();
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    protected void onStopped() {
        AppUtils.Logger.debug(TAG, "onStopped");
        if (audioTrack != null) {
            audioTrack.pause();
        }
        lastPositionUs = getPositionUs();
        super.onStopped();
    }

    @Override
    protected void onDiscontinuity(long positionUs) throws ExoPlaybackException {
        super.onDiscontinuity(positionUs);
        // Restarts the clock from the new position with an empty track.
        if (audioTrack != null) {
            // flush() also resets the playback head to 0.
            audioTrack.pause();
            audioTrack.flush();
            if (getState() == STATE_STARTED) {
                audioTrack.play();
            }
        }
        pendingOffset = -1;
        startPositionUs = positionUs;
        lastPositionUs = positionUs;
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        releaseAudioTrack();
        super.onDisabled();
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Message type 1 carries the volume.
        if (messageType == 1) {
            volume = (Float) message;
            if (audioTrack != null) {
                audioTrack.setVolume(volume);
            }
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected MediaClock getMediaClock() {
        return useAsClock ? this : null;
    }

    @Override
    public long getPositionUs() {
        if (audioTrack == null || sampleRate <= 0) {
            return lastPositionUs;
        }
        long playedFrames = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        long positionUs = startPositionUs + playedFrames * 1000000L / sampleRate;
        lastPositionUs = Math.max(lastPositionUs, positionUs);
        return lastPositionUs;
    }

    private static int getChannelConfig(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_SIDE_LEFT
                        | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
            default:
                return AudioFormat.CHANNEL_INVALID;
        }
    }

    private void releaseAudioTrack() {
        if (audioTrack != null) {
            // Frames written so far continue the clock from where this track stopped.
            lastPositionUs = getPositionUs();
            startPositionUs = lastPositionUs;
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void notifyInitializationError(final AudioTrack.InitializationException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioTrackInitializationError(e);
                }
            });
        }
    }

    private void notifyWriteError(final AudioTrack.WriteException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioTrackWriteError(e);
                }
            });
        }
    }
}
