/*
 * Decodes the video of a list of clips with MediaCodec and hands each rendered frame, together
 * with its clip's region of interest and scale type, to the base renderer's frame notification.
 * processOutputBuffer maps each decoder timestamp to a playback position, skips frames that fall
 * outside every clip, and otherwise uses how early or late the frame is to drop it, render it, or
 * keep it for a later call. Frame size comes from onOutputFormatChanged and rotation from
 * onInputFormatChanged, and size, first-draw and dropped-frame events are posted to the listener
 * through the event handler. A surface arrives as message type 1; if the renderer is enabled or
 * started, the codec is rebuilt to bind it. isReady applies a joining deadline that is set in
 * onEnabled.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.VideoFrameReleaseTimeHelper;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.TraceUtil;
import com.google.android.exoplayer.util.Util;
import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.exoplayer.ExoSurfaceHolder;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.mediapicker.model.Roi;

import java.nio.ByteBuffer;
import java.util.List;

@TargetApi(16)
public class VideoRenderer extends BaseRenderer
{

    private static String TAG = VideoRenderer.class.getSimpleName();

    /**
     * Enabled in onEnabled and disabled in onDisabled. Between those calls it adjusts each frame's
     * target release time in processOutputBuffer.
     */
    private final VideoFrameReleaseTimeHelper frameReleaseTimeHelper;
    private final VideoEventListener listener;
    /**
     * Converted from milliseconds in the constructor. A value of 0 means joining never sets a
     * deadline.
     */
    private final long allowedJoiningTimeUs;
    /**
     * When droppedFrameCount reaches exactly this value, the listener is notified at once.
     * Otherwise drops are reported when the renderer stops.
     */
    private final int maxDroppedFrameCount;
    private final int scalingMode;

    /**
     * Reset whenever a frame is rendered or skipped and on discontinuity. It only feeds the codec
     * counter for the longest run of drops.
     */
    private int consecutiveDroppedFrameCount;
    /**
     * Counts drops since the last report. Reset in onStarted and after each notification.
     */
    private int droppedFrameCount;
    /**
     * An absolute time in elapsed-realtime microseconds. -1 means no joining is in progress.
     */
    private long joiningDeadlineUs;
    private Surface surface;
    private boolean renderedFirstFrame;

    /**
     * Width and height stay -1 until the codec reports an output format. After that they hold the
     * cropped frame size.
     */
    private int width;
    private int height;
    private int rotationDegrees;
    /**
     * The rotation that the frame consumer must still apply, taken from the input format.
     */
    private int unappliedRotationDegrees;
    private float pixelWidthHeightRatio;
    private float formatPixelWidthHeightRatio;

    /**
     * The last values posted to onVideoSizeChanged, compared against the current ones so the same
     * size is not reported twice.
     */
    private int reportedWidth;
    private int reportedHeight;
    private int reportedUnappliedRotationDegrees;
    private float reportedPixelWidthHeightRatio;

    /**
     * Ensures onDrawnToSurface fires once per surface. It is cleared whenever a different surface
     * is set.
     */
    private boolean surfaceNotified;

    /**
     * Start of the interval reported with dropped frames. Set on start and moved forward after
     * each report.
     */
    private long droppedFrameStartTimeMs;

    /**
     * When non-null, overrides each clip's region of interest and scale type in notifyVideoFrame.
     */
    private ClipTrackRenderer.ScaleType forceScaleType;

    public VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                         int videoScalingMode, long allowedJoiningTimeMs, android.os.Handler eventHandler,
                         VideoEventListener eventListener, int maxDroppedFrameCountToNotify, List<Clip> clips, long durationUs, SampleSourceFactory extractorSampleSourceFactory, boolean encoding) {
        // Delegates with no DRM session manager and without playing clear samples without keys.
        this(context, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, false, eventHandler, eventListener, maxDroppedFrameCountToNotify, clips, durationUs, extractorSampleSourceFactory, encoding, null // no forceScaleType
        );
    }

    public VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                         int videoScalingMode, long allowedJoiningTimeMs, android.os.Handler eventHandler,
                         VideoEventListener eventListener, int maxDroppedFrameCountToNotify, List<Clip> clips, long durationUs, SampleSourceFactory extractorSampleSourceFactory, boolean encoding, ClipTrackRenderer.ScaleType forceScaleType) {
        // Same as above, but passes the forced scale type through.
        this(context, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, false, eventHandler, eventListener, maxDroppedFrameCountToNotify, clips, durationUs, extractorSampleSourceFactory, encoding, forceScaleType);
    }

    public VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                         int videoScalingMode, long allowedJoiningTimeMs,
                         DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                         android.os.Handler eventHandler, VideoEventListener eventListener, int maxDroppedFrameCountToNotify, List<Clip> clips, long durationUs, SampleSourceFactory extractorSampleSourceFactory, boolean encoding, ClipTrackRenderer.ScaleType forceScaleType) {
        super(mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, clips, durationUs, extractorSampleSourceFactory, encoding);
        frameReleaseTimeHelper = new VideoFrameReleaseTimeHelper(context);
        this.scalingMode = videoScalingMode;
        // For example, 5000 ms becomes 5,000,000 µs.
        this.allowedJoiningTimeUs = allowedJoiningTimeMs * 1000;
        this.listener = eventListener;
        this.maxDroppedFrameCount = maxDroppedFrameCountToNotify;
        // The -1 values mark "unknown"; the ratios are replaced by the format callbacks.
        joiningDeadlineUs = -1;
        width = -1;
        height = -1;
        unappliedRotationDegrees = 0;
        pixelWidthHeightRatio = -1.0F;
        formatPixelWidthHeightRatio = -1.0F;
        reportedWidth = -1;
        reportedHeight = -1;
        reportedPixelWidthHeightRatio = -1.0F;
        this.forceScaleType = forceScaleType;
    }

    @Override
    protected boolean supportsFormat(MediaCodecSelector mediaCodecSelector, MediaFormat format)
            throws MediaCodecUtil.DecoderQueryException {
        String mimeType = format.mimeType;
        if (!MimeTypes.isVideo(mimeType)) {
            return false;
        }
        // The "video/x-unknown" type is accepted without a decoder lookup. Any other video type
        // needs a non-secure decoder from the selector.
        if ("video/x-unknown".equals(mimeType) ||
                mediaCodecSelector.getDecoderInfo(mimeType, false) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        Logger.debug(TAG, "onEnabled positionUs" + positionUs);
        super.onEnabled(track, positionUs, joining);
        if (joining && allowedJoiningTimeUs > 0) {
            // For example, with elapsedRealtime at 10,000 ms and 5,000,000 µs allowed, the
            // deadline is 15,000,000 µs.
            joiningDeadlineUs = SystemClock.elapsedRealtime() * 1000L + allowedJoiningTimeUs;
        }
        frameReleaseTimeHelper.enable();
    }

    @Override
    protected void onDiscontinuity(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, "onDiscontinuity " + positionUs);
        super.onDiscontinuity(positionUs);
        // With this cleared, the next frame after the jump is rendered immediately during
        // playback, and isReady falls back to its other conditions until that frame is rendered.
        renderedFirstFrame = false;
        consecutiveDroppedFrameCount = 0;
        joiningDeadlineUs = -1;
    }

    /**
     * The renderer is ready when the base is ready and any of these holds: it is encoding, a frame
     * has been rendered, the codec is not initialized, or the source is in state 2. Failing that,
     * a pending joining deadline keeps it ready until the deadline passes.
     */
    @Override
    protected boolean isReady() {
        // Source state 2: ready, but reading may fail.
        if (super.isReady() && (isEncoding() || renderedFirstFrame ||
                                       !codecInitialized() || getSourceState() == 2)) {
            // Ready. If we were joining then we've now joined, so joining deadline can be cleared.
            joiningDeadlineUs = -1;
            return true;
        } else if (joiningDeadlineUs == -1) {
            // Not joining.
            return false;
        } else if (SystemClock.elapsedRealtime() * 1000 < joiningDeadlineUs) {
            // Joining and still within the joining deadline.
            return true;
        } else {
            // The joining deadline has been exceeded. Give up and clear the deadline.
            joiningDeadlineUs = -1;
            return false;
        }
    }

    @Override
    protected void onStarted() {
        Logger.debug(TAG, "onStarted");
        super.onStarted();
        // Opens a new dropped-frame interval for each start.
        droppedFrameCount = 0;
        droppedFrameStartTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStopped() {
        Logger.debug(TAG, "onStopped");
        joiningDeadlineUs = -1;
        // Reports any drops not yet reported before the base stops.
        maybeNotifyDroppedFrames();
        super.onStopped();
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        Logger.debug(TAG, "onDisabled");
        // Resetting the reported values as well means the next enable reports the size again, even
        // if it is unchanged.
        width = -1;
        height = -1;
        pixelWidthHeightRatio = -1.0F;
        formatPixelWidthHeightRatio = -1.0F;
        reportedWidth = -1;
        reportedHeight = -1;
        reportedPixelWidthHeightRatio = -1.0F;
        frameReleaseTimeHelper.disable();
        super.onDisabled();
    }

    @Override
    public void handleMessage(int messageType, Object message)
            throws ExoPlaybackException {
        // Message type 1 carries the surface holder to render to.
        if (messageType == 1) {
            // The message is cast without a check, so type 1 must always carry an
            // ExoSurfaceHolder.
            setSurface((ExoSurfaceHolder) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    private void setSurface(ExoSurfaceHolder holder)
            throws ExoPlaybackException {
        Surface surface = holder.getSurface();
        // Surfaces are compared by identity, so setting the same surface again does nothing.
        if (this.surface != surface) {
            this.surface = surface;
            surfaceNotified = false;
            int state = getState();
            if (state == TrackRenderer.STATE_ENABLED || state == TrackRenderer.STATE_STARTED) {
                // The surface is bound only in configureCodec, so the codec must be released and
                // initialized again to draw onto the new one.
                releaseCodec();
                maybeInitCodec();
            }
        }
    }

    @Override
    protected boolean hasValidSurface() {
        // Requires a non-null surface that is still valid on top of the base condition.
        return super.hasValidSurface() && surface != null && surface.isValid();
    }

    @Override
    protected void configureCodec(MediaCodec codec, boolean codecIsAdaptive, android.media.MediaFormat format, MediaCrypto crypto) {
        // The max input size must be in the format before configure reads it. A flag of 0
        // configures a decoder.
        setMaxInputSize(format, codecIsAdaptive);
        codec.configure(format, surface, crypto, 0);
    }

    @Override
    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
        super.onInputFormatChanged(holder);
        // A value of -1 means unset in the format and falls back to square pixels and no rotation.
        formatPixelWidthHeightRatio = holder.format.pixelWidthHeightRatio == -1.0F ? 1.0F : holder.format.pixelWidthHeightRatio;
        rotationDegrees = holder.format.rotationDegrees == -1 ? 0 : holder.format.rotationDegrees;
        unappliedRotationDegrees = rotationDegrees;
    }

    @Override
    protected void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat outputFormat) {
        boolean hasCrop = outputFormat.containsKey("crop-right")
                                  && outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-bottom")
                                  && outputFormat.containsKey("crop-top");
        // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
        width = hasCrop
                        ? outputFormat.getInteger("crop-right") - outputFormat.getInteger("crop-left") + 1
                        : outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH);
        height = hasCrop
                         ? outputFormat.getInteger("crop-bottom") - outputFormat.getInteger("crop-top") + 1
                         : outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT);
        // The pending ratio and rotation from the input format take effect only now, together with
        // the new width and height.
        pixelWidthHeightRatio = formatPixelWidthHeightRatio;
        unappliedRotationDegrees = rotationDegrees;
        codec.setVideoScalingMode(scalingMode);
    }

    @Override
    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                          MediaFormat oldFormat, MediaFormat newFormat) {
        // Reuse requires the same MIME type, plus either an adaptive codec or identical
        // dimensions.
        return newFormat.mimeType.equals(oldFormat.mimeType)
                       && (codecIsAdaptive
                                   || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height));
    }

    @Override
    protected boolean processOutputBuffer(long timeUs, long elapsedRealtimeUs, MediaCodec codec,
                                          ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex,
                                          boolean shouldSkip) {
        // Returns true once the buffer has been released (skipped, dropped or rendered). Returns
        // false when it is kept for a later call.
        boolean rendered = false;

        Logger.debug(TAG, "processOutputBuffer timeUs: " + timeUs + ", bufferInfo timeUs: " + bufferInfo.presentationTimeUs);
        if (shouldSkip) {
            skipOutputBuffer(codec, bufferIndex);
            consecutiveDroppedFrameCount = 0;
            rendered = true;
        } else {
            // A copy of the buffer info whose presentation time is replaced by the mapped playback
            // position. Only that time is read later.
            MediaCodec.BufferInfo playbackOutputBufferInfo = new MediaCodec.BufferInfo();

            // A result of -1 is treated as lying outside every clip.
            long playbackPositionUs = mapToPlaybackPositionUs(bufferInfo.presentationTimeUs);

            Logger.debugWithThread(TAG, String.format(
                    "outBuf.presentationTimeUs: %d, mapped playbackPositionUs: %d",
                    bufferInfo.presentationTimeUs,
                    playbackPositionUs));

            boolean isClipOutOfRange = false;

            if (playbackPositionUs == -1) {
                isClipOutOfRange = true;
                playbackOutputBufferInfo.set(bufferInfo.offset,
                                                    bufferInfo.size,
                                                    bufferInfo.presentationTimeUs,
                                                    bufferInfo.flags);
            } else {
                playbackOutputBufferInfo.set(bufferInfo.offset,
                                                    bufferInfo.size,
                                                    playbackPositionUs,
                                                    bufferInfo.flags);
            }

            // Frames that map to no clip are released without being drawn, and they do not count
            // as drops.
            if (isClipOutOfRange) {
                skipOutputBuffer(codec, bufferIndex);
                consecutiveDroppedFrameCount = 0;
                rendered = true;
            } else {
                // The first frame after enable or a discontinuity is drawn at once during
                // playback. When encoding it goes through the timed path instead.
                if (!renderedFirstFrame && !isEncoding()) {
                    // For the first frame, render immediately.
                    if (Util.SDK_INT >= 21) {
                        renderOutputBufferV21(codec, bufferIndex, System.nanoTime(), timeUs);
                    } else {
                        renderOutputBuffer(codec, bufferIndex, timeUs);
                    }

                    consecutiveDroppedFrameCount = 0;

                    rendered = true;
                } else {
                    // When not started, the buffer is kept, and false is returned so it is offered
                    // again.
                    if (getState() != TrackRenderer.STATE_STARTED) {
                        Logger.debug(TAG, "getState() != TrackRenderer.STATE_STARTED : " + getState());
                    } else {
                        // Corrects for the time already spent since the work loop sampled
                        // elapsedRealtimeUs.
                        long elapsedSinceStartOfLoopUs =
                                (SystemClock.elapsedRealtime() * 1000) - elapsedRealtimeUs;
                        // For example, a frame at 1,040,000 µs with timeUs 1,000,000 and 5,000 µs
                        // already elapsed gives an earlyUs of 35,000.
                        long earlyUs = (playbackOutputBufferInfo.presentationTimeUs - timeUs) -
                                               elapsedSinceStartOfLoopUs;
                        // Compute the buffer's desired release time in nanoseconds.
                        long systemTimeNs = System.nanoTime();

                        // Converts the lead time into a target System.nanoTime value.
                        long unadjustedFrameReleaseTimeNs = systemTimeNs + (earlyUs * 1000);

                        // Apply a timestamp adjustment, if there is one.
                        long adjustedReleaseTimeNs = frameReleaseTimeHelper.adjustReleaseTime(
                                playbackOutputBufferInfo.presentationTimeUs,
                                unadjustedFrameReleaseTimeNs);

                        // Recomputes the lead time from the adjusted release time, so the
                        // thresholds below judge the adjusted target.
                        earlyUs = (adjustedReleaseTimeNs - systemTimeNs) / 1000;

                        // A negative value means late; more than 30 ms late drops the frame.
                        if (earlyUs < -30000) {
                            // We're more than 30ms late rendering the frame.
                            dropOutputBuffer(codec, bufferIndex);

                            rendered = true;
                        } else {
                            if (Util.SDK_INT >= 21) {
                                // A frame less than 50 ms early is handed to the codec with its
                                // release time. An earlier frame is kept for a later call.
                                if (earlyUs < 50000) {
                                    renderOutputBufferV21(codec,
                                                                 bufferIndex,
                                                                 adjustedReleaseTimeNs,
                                                                 timeUs);

                                    consecutiveDroppedFrameCount = 0;

                                    return true;
                                }
                            } else {
                                // Below API 21 the codec cannot schedule the release. Frames more
                                // than 11 ms early make the thread sleep until about 10 ms before
                                // the target; for example, an earlyUs of 25,000 sleeps 15 ms.
                                if (earlyUs < 30000) {
                                    if (earlyUs > 11000) {
                                        // We're a little too early to render the frame. Sleep until
                                        // the frame can be rendered.
                                        try {
                                            Thread.sleep((earlyUs - 10000) / 1000);
                                        } catch (InterruptedException e) {
                                            // Restores the interrupt flag so callers can still see
                                            // it.
                                            Thread.currentThread().interrupt();
                                        }
                                    }
                                    renderOutputBuffer(codec, bufferIndex, timeUs);

                                    consecutiveDroppedFrameCount = 0;

                                    return true;
                                }
                            }
                            // We're either not playing, or it's not time to render the frame yet.
                            Logger.debug(TAG, "processOutputBuffer: not play");
                        }
                    }
                }
            }
        }
        return rendered;
    }

    /**
     * Skips the video buffer at the specified index.
     *
     * @param codec       The codec that owns the output buffer.
     * @param bufferIndex The index of the output buffer to skip.
     */
    protected void skipOutputBuffer(MediaCodec codec, int bufferIndex) {
        Logger.debug(TAG, "skipOutputBuffer");
        TraceUtil.beginSection("skipVideoBuffer");
        // Releases the buffer without drawing it. It counts as skipped, not dropped, so the
        // dropped-frame listener is not involved.
        codec.releaseOutputBuffer(bufferIndex, false);
        TraceUtil.endSection();
        codecCounters.skippedOutputBufferCount++;
    }

    /**
     * Drops the video buffer at the specified index.
     *
     * @param codec       The codec that owns the output buffer.
     * @param bufferIndex The index of the output buffer to drop.
     */
    protected void dropOutputBuffer(MediaCodec codec, int bufferIndex) {
        Logger.debug(TAG, "dropOutputBuffer");
        TraceUtil.beginSection("dropVideoBuffer");
        codec.releaseOutputBuffer(bufferIndex, false);
        TraceUtil.endSection();
        codecCounters.droppedOutputBufferCount++;
        droppedFrameCount++;
        consecutiveDroppedFrameCount++;
        // Keeps the longest run of consecutive drops seen in the codec counters.
        codecCounters.maxConsecutiveDroppedOutputBufferCount = Math.max(consecutiveDroppedFrameCount, codecCounters.maxConsecutiveDroppedOutputBufferCount);
        // Uses equality, so the immediate report fires when the count since the last report
        // reaches the threshold.
        if (droppedFrameCount == maxDroppedFrameCount) {
            // Notify the listener immediately if we hit the maximum allowed number of dropped frames.
            maybeNotifyDroppedFrames();
        }
    }

    /**
     * Renders the video buffer at the specified index.
     *
     * @param codec       The codec that owns the output buffer.
     * @param bufferIndex The index of the output buffer to render.
     */
    protected void renderOutputBuffer(MediaCodec codec, int bufferIndex, long positionUs) {
        Logger.debug(TAG, "renderOutputBuffer");
        // A size change is posted before the frame, so the listener learns the new size first.
        maybeNotifyVideoSizeChanged();
        TraceUtil.beginSection("releaseOutputBuffer");
        // The frame's clip data is handed on before the buffer is released to the surface.
        notifyVideoFrame(positionUs);
        codec.releaseOutputBuffer(bufferIndex, true);
        onFrameRendered(positionUs);
        TraceUtil.endSection();
        codecCounters.renderedOutputBufferCount++;
        // Also satisfies the rendered-frame condition in isReady and ends the first-frame
        // shortcut.
        renderedFirstFrame = true;
        maybeNotifyDrawnToSurface();
    }

    /**
     * Renders the video buffer at the specified index.
     *
     * @param codec              The codec that owns the output buffer.
     * @param bufferIndex        The index of the output buffer to render.
     * @param adjustedReleaseTimeNs The adjusted system time (i.e. {@link System#nanoTime()}) to pass to
     *                           {@link MediaCodec#releaseOutputBuffer(int, long)}.
     */
    @TargetApi(21)
    protected void renderOutputBufferV21(MediaCodec codec, int bufferIndex, long adjustedReleaseTimeNs, long positionUs) {
        maybeNotifyVideoSizeChanged();
        TraceUtil.beginSection("releaseOutputBuffer");
        notifyVideoFrame(positionUs);
        // The two-argument release asks MediaCodec to show the frame at the given System.nanoTime
        // value.
        codec.releaseOutputBuffer(bufferIndex, adjustedReleaseTimeNs);
        onFrameRendered(positionUs);
        TraceUtil.endSection();
        codecCounters.renderedOutputBufferCount++;
        renderedFirstFrame = true;
        maybeNotifyDrawnToSurface();
    }

    protected void notifyVideoFrame(long positionUs) {
        // Falls back to the next clip when none covers the position, and stays null if there is
        // none.
        Clip clipInfo = findClipAt(positionUs);

        if (clipInfo == null) {
            clipInfo = findNextClip(positionUs);
        }

        // The cast assumes every clip given to this renderer is a VideoClip.
        Roi roi = (clipInfo != null) ? ((VideoClip) clipInfo).getMedia().getRoi() : null;
        Roi droi = null;
        ClipTrackRenderer.ScaleType scaleType;
        // Precedence runs as follows: a forced scale type with a default Roi, then a valid clip
        // Roi with CENTER_CROP, then the default Roi with the clip's own scale type, and finally
        // CENTER_CROP.
        if (forceScaleType != null) {
            droi = new Roi(0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f);
            scaleType = forceScaleType;
        } else if (roi != null && roi.isValid()) {
            droi = roi;
            scaleType = ClipTrackRenderer.ScaleType.CENTER_CROP;
        } else {
            droi = new Roi(0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f);
            if (clipInfo != null) {
                scaleType = ScaleTypeConverter.fromImageViewScaleType(((VideoClip) clipInfo).getMedia()
                                                                                 .getScaleType());
            } else {
                scaleType = ClipTrackRenderer.ScaleType.CENTER_CROP;
            }
        }

        // Before any output format arrives, width and height are both -1, so the ratio passed is
        // 1.0.
        super.notifyFrameAvailable(clipInfo, (float) width / (float) height, scaleType, droi,
                                          unappliedRotationDegrees, positionUs);
    }

    @SuppressLint("InlinedApi")
    private void setMaxInputSize(android.media.MediaFormat format, boolean codecIsAdaptive) {
        // An explicit value in the format is kept.
        if (format.containsKey(android.media.MediaFormat.KEY_MAX_INPUT_SIZE)) {
            // The format defines an explicit max input size.
            return;
        }

        int maxHeight = format.getInteger(android.media.MediaFormat.KEY_HEIGHT);
        // An adaptive codec may later switch to a larger stream, so buffers are sized for the
        // declared maximum dimensions.
        if (codecIsAdaptive && format.containsKey(android.media.MediaFormat.KEY_MAX_HEIGHT)) {
            maxHeight = Math.max(maxHeight, format.getInteger(android.media.MediaFormat.KEY_MAX_HEIGHT));
        }
        int maxWidth = format.getInteger(android.media.MediaFormat.KEY_WIDTH);
        if (codecIsAdaptive && format.containsKey(android.media.MediaFormat.KEY_MAX_WIDTH)) {
            maxWidth = Math.max(maxWidth, format.getInteger(android.media.MediaFormat.KEY_MAX_WIDTH));
        }

        int maxPixels;
        int minCompressionRatio;
        switch (format.getString(android.media.MediaFormat.KEY_MIME)) {
            case MimeTypes.VIDEO_H264:
                if ("BRAVIA 4K 2015".equals(Util.MODEL)) {
                    // Leave the default max input size on this device.
                    return;
                }
                // Round the dimensions up to whole 16x16 macroblocks.
                maxPixels = (maxWidth + 15) / 16 * ((maxHeight + 15) / 16) * 16 * 16;
                // For example, 1920x1080 rounds to 120 x 68 macroblocks, which gives 2,088,960
                // pixels.
                minCompressionRatio = 2;
                break;
            case MimeTypes.VIDEO_H265:
            case MimeTypes.VIDEO_VP9:
                // For example, 1920x1080 at a ratio of 4 gives 2,073,600 * 3 / 8 = 777,600 bytes.
                maxPixels = maxWidth * maxHeight;
                minCompressionRatio = 4;
                break;
            case MimeTypes.VIDEO_VP8:
                maxPixels = maxWidth * maxHeight;
                minCompressionRatio = 2;
                break;
            case MimeTypes.VIDEO_MP4V:
            case MimeTypes.VIDEO_H263:
                maxPixels = maxWidth * maxHeight;
                minCompressionRatio = 2;
                break;
            default:
                // Leave the default max input size.
                return;
        }
        // Estimate the maximum input size assuming three channel 4:2:0 subsampled input frames.
        int maxInputSize = (maxPixels * 3) / (2 * minCompressionRatio);
        // For the H.264 1920x1080 example, this is 2,088,960 * 3 / 4 = 1,566,720 bytes.
        format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
    }

    private void maybeNotifyVideoSizeChanged() {
        if (eventHandler != null &&
                    listener != null &&
                    (reportedWidth != width || reportedHeight != height ||
                             reportedUnappliedRotationDegrees != unappliedRotationDegrees ||
                             reportedPixelWidthHeightRatio != pixelWidthHeightRatio)) {
            // Copies the values into finals, because the runnable runs later on the handler's
            // thread while the fields may change.
            final int currentWidth = width;
            final int currentHeight = height;
            final int currentUnappliedRotationDegrees = unappliedRotationDegrees;
            final float currentPixelWidthHeightRatio = pixelWidthHeightRatio;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoSizeChanged(currentWidth, currentHeight,
                                                       currentUnappliedRotationDegrees, currentPixelWidthHeightRatio);
                }
            });
            // Recording what was posted keeps later renders with the same values from posting
            // again.
            reportedWidth = currentWidth;
            reportedHeight = currentHeight;
            reportedUnappliedRotationDegrees = currentUnappliedRotationDegrees;
            reportedPixelWidthHeightRatio = currentPixelWidthHeightRatio;
        }
    }

    private void maybeNotifyDrawnToSurface() {
        if (eventHandler != null && listener != null && !surfaceNotified) {
            // Captures the current surface so the event names the surface that was drawn to, even
            // if it is replaced before the runnable runs.
            final Surface notifiedSurface = surface;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDrawnToSurface(notifiedSurface);
                }
            });
            surfaceNotified = true;
        }
    }

    private void maybeNotifyDroppedFrames() {
        // Nothing is posted when there are no drops, or when either the handler or the listener is
        // missing.
        if (eventHandler != null && listener != null && droppedFrameCount != 0) {
            final long now = SystemClock.elapsedRealtime();
            final int countToNotify = droppedFrameCount;
            // Measured from the start or from the last report, whichever is later, not from the
            // first drop.
            final long elapsedToNotify = now - droppedFrameStartTimeMs;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDroppedFrames(countToNotify, elapsedToNotify);
                }
            });
            // Starts a fresh count and interval after each report.
            droppedFrameCount = 0;
            droppedFrameStartTimeMs = now;
        }
    }

    /**
     * Interface definition for a callback to be notified of {@link VideoRenderer} events.
     */
    public interface VideoEventListener extends com.galrono.glmovie.exoplayer.renderer.BaseRenderer.EventListener {

        /**
         * Called when the video frames were dropped.
         *
         * @param count        The number of dropped frames.
         * @param elapsedMs The duration in milliseconds over which the frames were dropped. This
         *                     duration is timed from when the renderer was started or from when dropped frames were
         *                     last reported (whichever was more recent), and not from when the first of the reported
         *                     drops occurred.
         */
        void onDroppedFrames(int count, long elapsedMs);

        /**
         * Called when the video size, rotation or pixel ratio to report has changed.
         *
         * @param width                  The video width in pixels.
         * @param height                 The video height in pixels.
         * @param unappliedRotationDegrees The clockwise rotation in degrees that the application
         *                                 should apply for the video to be shown in the correct orientation.
         * @param pixelWidthHeightRatio   The width to height ratio of each pixel.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio);

        /**
         * Invoked when a frame is rendered to a surface for the first time after the surface
         * has been set.
         *
         * @param surface The surface to which a first frame has been rendered.
         */
        void onDrawnToSurface(Surface surface);

    }

}
