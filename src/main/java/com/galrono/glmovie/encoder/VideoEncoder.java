/*
 * Turns frames drawn by a GL renderer into an MPEG-4 file, using a surface-input MediaCodec
 * encoder and a MediaMuxer, and can copy samples from an audio file into a second track. Callers
 * run prepareEncoder once, then encodeFrame once per frame, then finish, then release. Each
 * encodeFrame first drains pending encoder output into the muxer, then renders and submits the
 * next frame. The muxer starts only inside drainEncoder, when the encoder reports its output
 * format, so the audio track is added there too. The count of submitted frames also serves as the
 * media clock, and its elapsed time caps how much audio is copied.
 */
package com.galrono.glmovie.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.google.android.exoplayer.MediaClock;
import com.galrono.common.util.AppUtils;
import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.player.SlideshowPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * VideoEncoder
 * encodes frames drawn by a renderer and muxes them with an optional audio file into one output file
 */

public class VideoEncoder implements MediaClock {

    private static String logTag = VideoEncoder.class.getSimpleName();

    /**
     * Draws each frame into whatever GL surface is current; set by prepareEncoder, where its
     * surface callbacks run with the output video size.
     */
    private SlideshowPlayer.GlRenderer renderer;

    /**
     * Set after the first rendered frame whether or not the thumbnail was saved, so at most one
     * thumbnail attempt is made.
     */
    private boolean thumbnailSaved = false;

    /* config and preparation */
    private String outputPath;              // full path of video file
    private String thumbPath;               // full path of thumbnail file.  generate a thumbnail from first video frame
    private String audioInputPath;          // full path of audio input file

    private String mimeType;                //video format passed from VideoFormat
    private int width;                //video format passed from VideoFormat
    private int height;               //video format passed from VideoFormat
    private int frameRate;            //video format passed from VideoFormat
    private int bitRate;              //video format passed from VideoFormat

    /**
     * Surface-input encoder, created and started in prepareEncoder and nulled by release.
     */
    private MediaCodec encoder;
    /**
     * Wraps the encoder's input surface; a frame reaches the encoder when this surface's buffers
     * are swapped.
     */
    private InputSurface inputSurface;
    /**
     * Reused by drainEncoder for every dequeued output buffer.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer muxer;

    /* runtime status */
    private volatile boolean encoding = false;
    /**
     * Counts frames actually submitted; volatile so getPositionUs can read it from another thread.
     */
    private volatile int frameCount = 0;

    /* tracks */
    private int videoTrackIndex;
    /**
     * Muxer track for audio samples, valid only after setupAudioTrack has run.
     */
    private int audioTrackIndex;
    /**
     * Checked by muxAudioSamples to end its copy loop early.
     */
    private volatile boolean stopped = false;
    /**
     * Set once the muxer has its tracks and has started; a second format change, or video data
     * arriving before this, throws.
     */
    private boolean muxerStarted;

    /**
     * Opened in setupAudioTrack and read again in muxAudioSamples, so the two must run in that
     * order.
     */
    MediaExtractor extractor;

    /**
     * Only copies the format values; no codec or file is touched until prepareEncoder.
     */
    public VideoEncoder(VideoFormat outVideoFormat, String outputPath, String thumbPath) {
        this.mimeType = outVideoFormat.getMimeType();
        this.width = outVideoFormat.getWidth();
        this.height = outVideoFormat.getHeight();
        this.bitRate = outVideoFormat.getBitrate();
        this.frameRate = outVideoFormat.getFrameRate();

        this.outputPath = outputPath;
        this.thumbPath = thumbPath;
    }

    protected boolean isEncoding() {
        return encoding;
    }

    /**
     * Must run before encodeFrame, on the thread that will render, because it makes the encoder's
     * surface the current GL target.
     */
    protected void prepareEncoder(SlideshowPlayer.GlRenderer renderer, String inputAudioPath) throws IOException {
        Logger.debugWithThread(logTag, String.format(
                "prepareEncoder, bitrate %d, framerate %d, video out %s, input audio %s",
                bitRate, frameRate, outputPath, inputAudioPath));

        this.renderer = renderer;
        this.audioInputPath = inputAudioPath;

        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests one key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        Logger.debugWithThread(logTag, "prepareEncoder format: " + format);

        encoder = MediaCodec.createEncoderByType(mimeType);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // The input surface has to be created after configure and before start, as MediaCodec
        // requires.
        inputSurface = new InputSurface(encoder.createInputSurface());
        // Made current before the renderer callbacks below so any GL setup they do targets the
        // encoder surface.
        inputSurface.makeCurrent();

        // The renderer is driven directly, so null GL arguments are passed, and it is sized to the
        // output video.
        this.renderer.onSurfaceCreated(null, null);
        this.renderer.onSurfaceChanged(null, width, height);

        encoder.start();

        Logger.debugWithThread(logTag, "prepareEncoder output file is" + outputPath);
        try {
            // The muxer is created now but only started in drainEncoder, once the encoder reports
            // its real output format.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }
        // -1 marks the video track as not yet added.
        videoTrackIndex = -1;
        muxerStarted = false;

        encoding = true;
        // Resets the clock so getPositionUs starts at zero for this output.
        frameCount = 0;
    }

    /**
     * Drains earlier output first so the encoder is not left with full output buffers, then
     * renders one frame and stamps it with frameTimeUs; a frame the renderer declines is neither
     * sent nor counted.
     */
    protected void encodeFrame(long frameTimeUs) throws IOException {
        Logger.debug(logTag, String.format("frameEncodingTask: %d", frameTimeUs));

        drainEncoder(false);

        System.currentTimeMillis();
        boolean rendered = renderer.drawFrame(null);
        if (rendered) {
            // The thumbnail comes from the first frame the renderer actually drew, read before the
            // swap; a failure is only logged so encoding goes on.
            if (!thumbnailSaved) {
                try {
                    generateThumbnail(thumbPath);
                } catch (Exception e) {
                    Logger.error(logTag, "failed to generate video thumbnail");
                }
                thumbnailSaved = true;
            }

            // update presentation time
            inputSurface.setPresentationTime((frameTimeUs * 1000));

            Logger.debugWithThread(logTag, String.format(
                    "sending frame #%d: %d Us to encoder", frameCount,
                    frameTimeUs));
            // Swapping hands the drawn frame to the encoder with the time set just above,
            // frameTimeUs times 1000 (33333 becomes 33333000).
            inputSurface.swapBuffers();
            // Only submitted frames advance the clock that getPositionUs reads.
            frameCount++;

        } else {
            Logger.debugWithThread(logTag, String.format(
                    "renderer did not render the frame", frameTimeUs));
        }
    }

    /**
     * Sends the end of stream to the encoder, drains the remaining output
     * and muxes the audio track if an audio input was given
     */
    protected void finish() throws IOException {

        // send EOS to encoder, and then drain any remaining encoded output.
        drainEncoder(true);

        // Audio is written after all video has been drained, and only up to the video length given
        // by frameCount.
        if (audioInputPath != null) {
            muxAudioSamples();
        }

    }

    /**
     * Frees the encoder, its surface, the renderer and the muxer in that order, nulling fields so
     * a second call skips those already freed; renderer is not nulled, so its release runs on
     * every call.
     */
    protected void release() {
        Logger.debugWithThread(logTag, "release");

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (renderer != null) {
            renderer.release();
        }

        if (muxer != null) {
            try {
                // MediaMuxer.stop throws if the muxer never started, for example when no output
                // format arrived; the exception is logged so the muxer is still released.
                muxer.stop();
            } catch (Exception e) {
                Logger.warnThrowable(logTag, e.getMessage(), e);
            }

            try {
                muxer.release();
            } catch (Exception e) {
                Logger.warnThrowable(logTag, e.getMessage(), e);
            }
            muxer = null;
        }

    }

    /**
     * extracts all pending data from the encoder and forwards it to the muxer
     * <p>
     * If endOfStream is not set, this returns when there is no more data to
     * drain. If it is set, we send EOS to the encoder, and then iterate until
     * we see EOS on the output. Calling this with endOfStream set should be
     * done once, right before stopping the muxer.
     */
    private void drainEncoder(boolean endOfStream) throws IOException {
        Logger.debugWithThread(logTag, "innerDrainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            Logger.debugWithThread(logTag, "sending EOS to encoder");
            // The encoder then finishes its queued frames and emits a buffer flagged end of
            // stream, which ends the loop below.
            encoder.signalEndOfInputStream();
        }

        // Indexed by the status a dequeue returns; refreshed when the codec reports a change.
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // Waits up to 10 ms (10000 us) for output.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo,
                    10000L);

            Logger.debugWithThread(logTag, String.format("dequeueOutputBuffer, return index %d, buffer size %d, flag %d",
                    encoderStatus, bufferInfo.size, bufferInfo.flags));

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    // Nothing more to take now; encodeFrame drains again before the next frame.
                    break; // out of while
                } else {
                    Logger.debugWithThread(logTag, "no output available, spinning to await EOS");
                    // At end of stream the loop keeps polling until the EOS buffer appears.
                    continue;
                }

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only
                // happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Logger.debugWithThread(logTag, "encoder output format changed: " + newFormat);

                // now that we have the output format, start the muxer
                videoTrackIndex = muxer.addTrack(newFormat);
                if (audioInputPath != null) {
                    setupAudioTrack();
                }
                muxer.start();
                muxerStarted = true;

            } else if (encoderStatus < 0) {
                Logger.warn(logTag,
                        "unexpected result from encoder.dequeueOutputBuffer: "
                                + encoderStatus);
                // let's ignore it

            } else {
                // A non-negative status is the index of a filled output buffer.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer "
                            + encoderStatus + " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the
                    // muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.
                    // Ignore it.
                    Logger.debug(logTag,
                            "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing size makes the write below skip this buffer, while it is still
                    // released afterwards.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    // Example: offset 0 and size 4096 limit the buffer to bytes 0 to 4095, exactly
                    // the encoded sample.
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(videoTrackIndex, encodedData,
                            bufferInfo);
                    Logger.debug(
                            logTag,
                            String.format(
                                    "sent %d bytes to muxer, keyframe %s",
                                    bufferInfo.size,
                                    ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) ? "true"
                                            : "false"));
                }

                // Every dequeued buffer is handed back, written or not, so the encoder can reuse
                // it.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // End of stream ends the loop in both modes; when it was not requested it is only
                // logged.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Logger.warn(logTag,
                                "reached end of stream unexpectedly");
                    } else {
                        Logger.debug(logTag, "end of stream reached");
                    }
                    break; // out of while
                }
            }
        }
    }

    /**
     * Opens the audio file and adds its track 0 to the muxer with that track's own format; the
     * muxer must not have started yet.
     */
    private void setupAudioTrack() throws IOException {
        if (extractor == null) {
            extractor = new MediaExtractor();
        }

        FileInputStream fs = new FileInputStream(audioInputPath);
        extractor.setDataSource(fs.getFD());
        int trackIdx = 0;
        extractor.selectTrack(trackIdx);
        audioTrackIndex = muxer.addTrack(extractor.getTrackFormat(trackIdx));
    }

    private void muxAudioSamples() {
        // Audio is cut at the video duration; for example, 90 frames at 30 fps gives 3000000 us.
        long totalLengthUs = getPositionUs();
        // Samples are read into dstBuf at byte 100, and bufferInfo.offset is set to match so the
        // muxer reads from the same place.
        int offset = 100;
        boolean sawEOS = false;

        // Each sample must fit in 256 KiB minus the 100-byte offset.
        ByteBuffer dstBuf = ByteBuffer.allocate(256 * 1024);
        // This local BufferInfo and the local frameCount below shadow the fields, so the video
        // counter and the clock stay untouched.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int frameCount = 0;
        while (!sawEOS && !isStopped()) {
            bufferInfo.offset = offset;
            bufferInfo.size = extractor.readSampleData(dstBuf, offset);

            // readSampleData returns a negative size when the extractor has no more samples.
            if (bufferInfo.size < 0) {
                Log.d(logTag, "saw input EOS.");
                sawEOS = true;
                bufferInfo.size = 0;
            } else {
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                // The first sample at or past the video length stops the copy without being
                // written.
                if (bufferInfo.presentationTimeUs >= totalLengthUs) {
                    sawEOS = true;
                    bufferInfo.size = 0;
                } else {
                    int trackIndex = extractor.getSampleTrackIndex();
                    muxer.writeSampleData(audioTrackIndex, dstBuf, bufferInfo);
                    // advance runs only after a write, so each sample is written once.
                    extractor.advance();
                    frameCount++;

                    Log.d(logTag, "Frame (" + frameCount + ")"
                            + " PresentationTimeUs:"
                            + bufferInfo.presentationTimeUs
                            + " Flags:" + bufferInfo.flags + " TrackIndex:"
                            + trackIndex + " Size(KB) " + bufferInfo.size / 1024);
                }
            }
        }
    }

    private boolean isStopped() {
        return stopped;
    }

    /**
     * grab video frame as a thumbnail image
     */
    private void generateThumbnail(String outputPath) throws IOException {
        // Reads back the frame the renderer just drew and saves it as a JPEG at quality 80.
        Bitmap bitmap = renderer.getBitmap();
        AppUtils.saveBitmapAsJpeg(bitmap, outputPath, 80);
    }

    @Override
    public long getPositionUs() {
        // Elapsed time in microseconds from submitted frames: frameCount times 1000000 divided by
        // frameRate, so 45 frames at 30 fps gives 1500000.
        return (long) (1000L * frameCount * (1000.0f) / frameRate);
    }

    /**
     * Returns this encoder as the media clock, whose position follows the count of encoded frames.
     */
    public MediaClock getEncoder() {
        return this;
    }

}
