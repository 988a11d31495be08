package com.galrono.glmovie.exoplayer.renderer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.TraceUtil;
import com.google.android.exoplayer.util.Util;
import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.exoplayer.clip.Clip;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaCodec renderer over clips: the clip sample reader of ClipSampleRenderer feeds a decoder,
 * and subclasses process each decoded buffer. Decoder timestamps are source times; subclasses map
 * them back with mapToPlaybackPositionUs.
 */
@TargetApi(16)
public abstract class BaseRenderer extends ClipSampleRenderer {

    private static final String TAG = BaseRenderer.class.getSimpleName();

    /**
     * Interface definition for a callback to be notified of {@link BaseRenderer} events.
     */
    public interface EventListener {
        void onDecoderInitializationError(RendererException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                  long initializationDurationMs);
    }

    /**
     * Thrown when a decoder for a clip's format can't be found or started.
     */
    public static class RendererException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public RendererException(MediaFormat mediaFormat, Throwable cause,
                                 boolean secureDecoderRequired, String decoderName) {
            super("Decoder init failed: " + decoderName + ", " + mediaFormat, cause);
            this.mimeType = mediaFormat.mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    protected static final int SOURCE_STATE_NOT_READY = 0;
    protected static final int SOURCE_STATE_READY = 1;
    protected static final int SOURCE_STATE_READY_READ_MAY_FAIL = 2;

    private static final long MAX_CODEC_HOTSWAP_TIME_MS = 1000;

    public final CodecCounters codecCounters;

    protected final Handler eventHandler;

    private final MediaCodecSelector mediaCodecSelector;
    private final DrmSessionManager drmSessionManager;
    private final boolean playClearSamplesWithoutKeys;
    private final SampleHolder sampleHolder;
    private final MediaFormatHolder formatHolder;
    private final List<Long> decodeOnlyPresentationTimestamps;
    private final MediaCodec.BufferInfo outputBufferInfo;
    private final EventListener eventListener;

    private MediaFormat format;
    private MediaCodec codec;
    private boolean codecIsAdaptive;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private long codecHotswapTimeMs;
    private int inputIndex;
    private int outputIndex;
    private int sourceState;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;
    private boolean waitingForFirstSyncFrame;

    public BaseRenderer(MediaCodecSelector mediaCodecSelector, DrmSessionManager drmSessionManager,
                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                        EventListener eventListener, List<Clip> clips, long durationUs,
                        SampleSourceFactory sampleSourceFactory, boolean encoding) {
        super(clips, durationUs, sampleSourceFactory, encoding);
        this.mediaCodecSelector = mediaCodecSelector;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        codecCounters = new CodecCounters();
        sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DISABLED);
        formatHolder = new MediaFormatHolder();
        decodeOnlyPresentationTimestamps = new ArrayList<>();
        outputBufferInfo = new MediaCodec.BufferInfo();
        codecHotswapTimeMs = -1;
        inputIndex = -1;
        outputIndex = -1;
    }

    @Override
    protected final boolean isFormatSupported(MediaFormat format) throws MediaCodecUtil.DecoderQueryException {
        return supportsFormat(mediaCodecSelector, format);
    }

    /**
     * Returns whether this renderer can decode the format.
     */
    protected abstract boolean supportsFormat(MediaCodecSelector mediaCodecSelector, MediaFormat format)
            throws MediaCodecUtil.DecoderQueryException;

    protected DecoderInfo getDecoderInfo(MediaCodecSelector mediaCodecSelector, String mimeType,
                                         boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
        return mediaCodecSelector.getDecoderInfo(mimeType, requiresSecureDecoder);
    }

    protected abstract void configureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                           android.media.MediaFormat format, MediaCrypto crypto);

    /**
     * Whether a codec may be created now; subclasses add their own needs (a surface).
     */
    protected boolean hasValidSurface() {
        return codec == null && format != null;
    }

    protected final void maybeInitCodec() throws ExoPlaybackException {
        if (!hasValidSurface()) {
            return;
        }
        String mimeType = format.mimeType;
        DecoderInfo decoderInfo;
        try {
            decoderInfo = getDecoderInfo(mediaCodecSelector, mimeType, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            notifyAndThrowDecoderInitError(new RendererException(format, e, false, null));
            return;
        }
        if (decoderInfo == null) {
            notifyAndThrowDecoderInitError(new RendererException(format, null, false, null));
            return;
        }
        String codecName = decoderInfo.name;
        codecIsAdaptive = decoderInfo.adaptive;
        try {
            long codecInitializingTimestamp = SystemClock.elapsedRealtime();
            TraceUtil.beginSection("createByCodecName(" + codecName + ")");
            codec = MediaCodec.createByCodecName(codecName);
            TraceUtil.endSection();
            TraceUtil.beginSection("configureCodec");
            configureCodec(codec, decoderInfo.adaptive, format.getFrameworkMediaFormatV16(), null);
            TraceUtil.endSection();
            TraceUtil.beginSection("codec.start()");
            codec.start();
            TraceUtil.endSection();
            long codecInitializedTimestamp = SystemClock.elapsedRealtime();
            notifyDecoderInitialized(codecName, codecInitializedTimestamp,
                    codecInitializedTimestamp - codecInitializingTimestamp);
            if (Util.SDK_INT < 21) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
        } catch (Exception e) {
            if (codec != null) {
                codec.release();
                codec = null;
            }
            notifyAndThrowDecoderInitError(new RendererException(format, e, false, codecName));
        }
        codecHotswapTimeMs = getState() == STATE_STARTED ? SystemClock.elapsedRealtime() : -1;
        inputIndex = -1;
        outputIndex = -1;
        waitingForFirstSyncFrame = true;
        codecCounters.codecInitCount++;
    }

    private void notifyAndThrowDecoderInitError(RendererException e) throws ExoPlaybackException {
        notifyDecoderInitializationError(e);
        throw new ExoPlaybackException(e);
    }

    protected final boolean codecInitialized() {
        return codec != null;
    }

    protected final int getSourceState() {
        return sourceState;
    }

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        super.onEnabled(track, positionUs, joining);
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        format = null;
        try {
            releaseCodec();
        } finally {
            super.onDisabled();
        }
    }

    protected void releaseCodec() {
        if (codec != null) {
            codecHotswapTimeMs = -1;
            inputIndex = -1;
            outputIndex = -1;
            decodeOnlyPresentationTimestamps.clear();
            inputBuffers = null;
            outputBuffers = null;
            codecIsAdaptive = false;
            codecCounters.codecReleaseCount++;
            try {
                codec.stop();
            } catch (RuntimeException e) {
                Logger.warnThrowable(TAG, "codec.stop", e);
            } finally {
                try {
                    codec.release();
                } finally {
                    codec = null;
                }
            }
        }
    }

    @Override
    protected void onStarted() {
        // Overridden to remove the throws clause; ClipTrackRenderer only tells its listener.
        try {
            super.onStarted();
        } catch (ExoPlaybackException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStopped() {
        // Overridden to remove the throws clause.
        try {
            super.onStopped();
        } catch (ExoPlaybackException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reader jumped (enable, seek, clip switch): the decoder starts over from the next sync
     * frame.
     */
    @Override
    protected void notifyPosition(long positionUs) throws ExoPlaybackException {
        onDiscontinuity(positionUs);
    }

    protected void onDiscontinuity(long positionUs) throws ExoPlaybackException {
        sourceState = SOURCE_STATE_NOT_READY;
        inputStreamEnded = false;
        outputStreamEnded = false;
        if (codec != null) {
            flushCodec();
        }
    }

    private void flushCodec() {
        codecHotswapTimeMs = -1;
        inputIndex = -1;
        outputIndex = -1;
        waitingForFirstSyncFrame = true;
        decodeOnlyPresentationTimestamps.clear();
        codec.flush();
    }

    @Override
    protected void doRender(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady)
            throws ExoPlaybackException {
        sourceState = sourceIsReady
                ? (sourceState == SOURCE_STATE_NOT_READY ? SOURCE_STATE_READY : sourceState)
                : SOURCE_STATE_NOT_READY;
        if (format == null) {
            readFormat(positionUs);
        }
        if (codec == null) {
            maybeInitCodec();
        }
        if (codec != null) {
            TraceUtil.beginSection("drainAndFeed");
            while (codec != null && drainOutputBuffer(positionUs, elapsedRealtimeUs)) {
            }
            if (codec != null && feedInputBuffer(positionUs, true)) {
                while (codec != null && feedInputBuffer(positionUs, false)) {
                }
            }
            TraceUtil.endSection();
        }
        codecCounters.ensureUpdated();
    }

    private void readFormat(long positionUs) throws ExoPlaybackException {
        int result = readData(positionUs, formatHolder, sampleHolder);
        if (result == SampleSource.FORMAT_READ) {
            onInputFormatChanged(formatHolder);
        }
    }

    private ByteBuffer inputBuffer(int index) {
        return Util.SDK_INT >= 21 ? codec.getInputBuffer(index) : inputBuffers[index];
    }

    private ByteBuffer outputBuffer(int index) {
        return Util.SDK_INT >= 21 ? codec.getOutputBuffer(index) : outputBuffers[index];
    }

    private boolean feedInputBuffer(long positionUs, boolean firstFeed) throws ExoPlaybackException {
        if (inputStreamEnded) {
            return false;
        }
        if (inputIndex < 0) {
            inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                return false;
            }
            sampleHolder.data = inputBuffer(inputIndex);
            sampleHolder.clearData();
        }

        int result = readData(positionUs, formatHolder, sampleHolder);
        if (firstFeed && sourceState == SOURCE_STATE_READY && result == SampleSource.NOTHING_READ) {
            sourceState = SOURCE_STATE_READY_READ_MAY_FAIL;
        }
        if (result == SampleSource.NOTHING_READ) {
            return false;
        }
        if (result == SampleSource.FORMAT_READ) {
            sampleHolder.clearData();
            onInputFormatChanged(formatHolder);
            return codec != null;
        }
        if (result == SampleSource.END_OF_STREAM) {
            inputStreamEnded = true;
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputIndex = -1;
            return false;
        }
        if (waitingForFirstSyncFrame) {
            if (!sampleHolder.isSyncFrame()) {
                sampleHolder.clearData();
                return true;
            }
            waitingForFirstSyncFrame = false;
        }
        int bufferSize = sampleHolder.data.position();
        long presentationTimeUs = sampleHolder.timeUs;
        if (sampleHolder.isDecodeOnly()) {
            decodeOnlyPresentationTimestamps.add(presentationTimeUs);
        }
        try {
            codec.queueInputBuffer(inputIndex, 0, bufferSize, presentationTimeUs, 0);
        } catch (MediaCodec.CryptoException e) {
            notifyCryptoError(e);
            throw new ExoPlaybackException(e);
        }
        inputIndex = -1;
        codecCounters.inputBufferCount++;
        return true;
    }

    /**
     * A new format from the reader: the codec is kept when it can take the new format, otherwise
     * it is released and made again.
     */
    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
        MediaFormat oldFormat = format;
        format = holder.format;
        if (codec != null && oldFormat != null
                && !canReconfigureCodec(codec, codecIsAdaptive, oldFormat, format)) {
            releaseCodec();
            maybeInitCodec();
        }
    }

    protected void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat outputFormat)
            throws ExoPlaybackException {
    }

    protected void onOutputStreamEnded() {
    }

    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                          MediaFormat oldFormat, MediaFormat newFormat) {
        return false;
    }

    @Override
    protected boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    protected boolean isReady() {
        return format != null
                && (sourceState != SOURCE_STATE_NOT_READY || outputIndex >= 0 || isWithinHotswapPeriod());
    }

    private boolean isWithinHotswapPeriod() {
        return SystemClock.elapsedRealtime() < codecHotswapTimeMs + MAX_CODEC_HOTSWAP_TIME_MS;
    }

    private boolean drainOutputBuffer(long positionUs, long elapsedRealtimeUs)
            throws ExoPlaybackException {
        if (outputStreamEnded) {
            return false;
        }
        if (outputIndex < 0) {
            outputIndex = codec.dequeueOutputBuffer(outputBufferInfo, 0);
        }
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            onOutputFormatChanged(codec, codec.getOutputFormat());
            codecCounters.outputFormatChangedCount++;
            outputIndex = -1;
            return true;
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (Util.SDK_INT < 21) {
                outputBuffers = codec.getOutputBuffers();
            }
            codecCounters.outputBuffersChangedCount++;
            outputIndex = -1;
            return true;
        } else if (outputIndex < 0) {
            return false;
        }

        if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputStreamEnded = true;
            codec.releaseOutputBuffer(outputIndex, false);
            outputIndex = -1;
            onOutputStreamEnded();
            return false;
        }

        int decodeOnlyIndex = decodeOnlyPresentationTimestamps.indexOf(outputBufferInfo.presentationTimeUs);
        if (processOutputBuffer(positionUs, elapsedRealtimeUs, codec, outputBuffer(outputIndex),
                outputBufferInfo, outputIndex, decodeOnlyIndex != -1)) {
            if (decodeOnlyIndex != -1) {
                decodeOnlyPresentationTimestamps.remove(decodeOnlyIndex);
            }
            outputIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true once the buffer at bufferIndex has been released back to the codec.
     */
    protected abstract boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs,
                                                   MediaCodec codec, ByteBuffer buffer,
                                                   MediaCodec.BufferInfo bufferInfo, int bufferIndex,
                                                   boolean shouldSkip) throws ExoPlaybackException;

    /**
     * Maps a decoder (source) time to the playback timeline; -1 when no clip of the current
     * reader covers it.
     */
    protected long mapToPlaybackPositionUs(long sourcePositionUs) {
        return toPlaybackPosition(sourcePositionUs);
    }

    /**
     * Called after a frame went to the output: tells the clip listener.
     */
    protected void onFrameRendered(long positionUs) {
        notifyFrame(positionUs);
    }

    private void notifyDecoderInitializationError(final RendererException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitializationError(e);
                }
            });
        }
    }

    private void notifyCryptoError(final MediaCodec.CryptoException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onCryptoError(e);
                }
            });
        }
    }

    private void notifyDecoderInitialized(final String decoderName,
                                          final long initializedTimestamp, final long initializationDuration) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitialized(decoderName, initializedTimestamp,
                            initializationDuration);
                }
            });
        }
    }
}
