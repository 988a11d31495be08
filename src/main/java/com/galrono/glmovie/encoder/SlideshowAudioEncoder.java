/*
 * Encodes the mixer's PCM output and writes it into an MPEG-4 file, and reports a playback
 * position derived from the amount of audio fed so it can serve as a MediaClock. prepare must run
 * before drainAndMux: it configures and starts a MediaCodec encoder from the AudioFormat's mime
 * type, rate and channel count and opens the MediaMuxer. drainAndMux pulls chunks from the mixer
 * and passes each one to encodeAndMux, which alternates between filling encoder input buffers
 * through queueInput and writing encoded output to the muxer. The muxer track is added and started
 * only when the encoder reports its output format, and timestamps come from submittedBytes.
 */
package com.galrono.glmovie.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.galrono.common.util.AppUtils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SlideshowAudioEncoder implements com.google.android.exoplayer.MediaClock {
    static final String TAG = SlideshowAudioEncoder.class.getSimpleName();
    /**
     * A static array shared by all instances; queueInput reads up to one encoder input buffer's
     * limit into it before copying.
     */
    static byte[] readBuffer = new byte[88200]; // reusable
    private MediaCodec encoder;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaFormat outputFormat;
    // mux
    private MediaMuxer muxer;
    private byte[] silenceBuffer;
    /**
     * Decides whether stop must be called before release in stopAndRelease.
     */
    private boolean encoderStarted = false;
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int trackIndex = -1;
    private AudioFormat format;
    /**
     * Total PCM bytes queued to the encoder, and the basis for every timestamp. It is volatile so
     * a getPositionUs caller on another thread sees the latest count.
     */
    private volatile long submittedBytes;
    private volatile boolean prepared = false;

    private final AudioMixer mixer;

    /**
     * Create a new SlideshowEncoder.
     */
    public SlideshowAudioEncoder(AudioMixer mixer, AudioFormat format) {
        this.mixer = mixer;
        this.format = format;
        // The encoder and muxer are still null here, so this only sets the fields to their initial
        // values.
        reset();
    }

    protected boolean isPrepared() {
        return prepared;
    }


    /**
     * Initialize the encoder.
     *
     * @param outputPath
     * @throws IOException
     */
    protected void prepare(String outputPath) throws IOException {

        MediaFormat format = MediaFormat.createAudioFormat(this.format.getMimeType(),
                this.format.getSampleRate(), this.format.getChannelCount());
        // Requests the AAC LC profile at 128000 bits per second.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // encoder for output
        encoder = MediaCodec.createEncoderByType(this.format.getMimeType());
        encoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The codec is started before its input and output buffer arrays are fetched.
        encoder.start();
        encoderStarted = true;
        inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();

        // muxer
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Example: at 44100 Hz stereo, 2 ms is 88 frames, which is 88 * 2 * 2 = 352 bytes.
        silenceBuffer = createSilence(this.format.getChannelCount(), this.format.getSampleRate(), 2); // 2 ms of silence

        // Set last, so isPrepared stays false if any earlier step throws.
        prepared = true;
    }

    /**
     * Releases encoder resources. May be called after partial / failed
     * initialization.
     */
    public void reset( ) {
        Logger.debugWithThread(TAG, "release");
        stopAndRelease();
        inputBuffers = null;
        outputBuffers = null;
        outputFormat = null;
        encoderStarted = false;
        // Zeroing restarts timestamps and the reported clock position at 0.
        submittedBytes = 0;
        trackIndex = -1;
        silenceBuffer = null;
    }

    /**
     * Pulls mixed audio from the mixer and encodes it, until the mixer
     * returns an empty or missing buffer.
     *
     * @throws IOException
     */
    public void drainAndMux() throws IOException {
        Logger.debugWithThread(TAG, String.format("drainEncoderAndMuxFrames"));
        if (encoder == null) {
            throw new IllegalStateException("SlideshowEncoder not initialized");
        }

        while (true) {
            // Repeats until the mixer returns an empty array or null, encoding each non-empty
            // chunk.
            byte[] buffer = mixer.drainMixed();

            Logger.debugWithThread(TAG, String.format("get mixed raw buffer: bytes %d", buffer != null ? buffer.length : -1));
            if (buffer != null && buffer.length != 0) {
                ByteArrayInputStream s = new ByteArrayInputStream(buffer);
                encodeAndMux(s, false, true);
                s.close();
            } else {
                // no buffer is available, feed silence
                if (buffer == null) {
                    ByteArrayInputStream s = new ByteArrayInputStream(silenceBuffer);
                    encodeAndMux(s, false, true);
                    s.close();
                }
                break;
            }
        }


    }

    /**
     * Stops (if started) and releases mediacodec resources in a safe manner.
     * May be called after partial / failed initialization or more than once.
     */
    public void stopAndRelease() {
        Logger.debugWithThread(TAG, String.format("stop"));
        if (encoder != null) {
            // stop is called only on a started codec; release runs either way.
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                // stop can throw, for example if the muxer was never started because no format
                // arrived. The error is logged and release is still attempted.
                muxer.stop();
            } catch (Exception e) {
                Logger.warnThrowable(TAG, e.getMessage(), e);
            }
            try {
                muxer.release();
            } catch (Exception e) {
                Logger.warnThrowable(TAG, e.getMessage(), e);
            }
            muxer = null;
        }
    }

    /**
     * With readEos false, the outer loop repeats until the stream is fully fed and the last output
     * dequeue timed out. With readEos true, it repeats until an output buffer's flags equal
     * END_OF_STREAM exactly. The mux flag lets output be drained without being written.
     */
    private void encodeAndMux(ByteArrayInputStream s, boolean readEos, boolean mux) {

        boolean doneFeedInput = false;
        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
        // Starting at 0 rather than INFO_TRY_AGAIN_LATER lets the outer loop run at least once.
        int lastEncOutputBufferId = 0;

        while ((readEos && outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                || !readEos && (!doneFeedInput || lastEncOutputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER)) {
            // put audio inBuffer until input is not available

            int lastEncInputBufferId = 0;
            // Feeding stops when the stream has no bytes left, when queueInput reports end of
            // stream, or when no input buffer frees up within the timeout. In the last case the
            // outer loop drains output and tries again.
            while (!doneFeedInput && (lastEncInputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER)) {
                if (s.available() > 0 || readEos) {
                    // The timeout is in microseconds, so this waits up to 10 ms.
                    lastEncInputBufferId = encoder.dequeueInputBuffer(10000);
                    if (lastEncInputBufferId >= 0) {
                        int qi = queueInput(s, readEos, encoder, inputBuffers, lastEncInputBufferId);
                        // A return of -1 means the stream is exhausted, which after an EOS queue
                        // marks input as done.
                        if (qi == -1) {
                            doneFeedInput = true;
                            Logger.debug(TAG, "reading stream EOS and feed to the encoder");
                        }
                    }
                } else {
                    doneFeedInput = true;
                    Logger.debug(TAG, "ignore stream EOS, dont feed to the encoder ");
                }

            }

            // output EncBuffer until is not availble
            lastEncOutputBufferId = 0;
            while (lastEncOutputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER) {
                lastEncOutputBufferId = encoder.dequeueOutputBuffer(outBuffInfo, 10000);
                if (lastEncOutputBufferId >= 0) {
                    // codec config buffers are not written to the muxer
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        // A zero size skips the write below while the buffer is still released.
                        outBuffInfo.size = 0;
                    }
                    if (outBuffInfo.size > 0) {
                        ByteBuffer encBuffer = outputBuffers[lastEncOutputBufferId];
                        if (mux && muxer != null) {
                            // Depends on the format-change branch having added the track and
                            // started the muxer before this write.
                            muxer.writeSampleData(trackIndex, encBuffer, outBuffInfo);
                            Logger.debug(TAG, String.format("mux sample %d", outBuffInfo.presentationTimeUs));
                        }
                    }
                    // Each dequeued buffer is released back to the codec, whether or not it was
                    // written.
                    encoder.releaseOutputBuffer(lastEncOutputBufferId, false);
                    Logger.debug(TAG, "releaseOutputBuffer " + outBuffInfo.size + " bytes of output data.");
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.debug(TAG, "dequeued output EOS.");
                        break;
                    }
                } else if (lastEncOutputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug(TAG, "try again later.");
                } else if (lastEncOutputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Adds the track and starts the muxer; this has to happen before any
                    // writeSampleData call.
                    outputFormat = encoder.getOutputFormat();
                    Logger.debug(TAG,
                            "output format changed. " + outputFormat);
                    trackIndex = muxer.addTrack(outputFormat);
                    muxer.start();
                    Logger.debug(TAG, "start muxer");
                } else if (lastEncOutputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Output indexes refer to the new array from this point on.
                    outputBuffers = encoder.getOutputBuffers();
                    Logger.debug(TAG, "input buffer changed.");
                } else {
                    Logger.debug(TAG, "Unknown return code from dequeueOutputBuffer - " + lastEncOutputBufferId);
                }
            }
        }


    }

    /**
     * Queues audio sample for input to AAC encoder.
     *
     * @param inputStream
     * @param eos
     * @param encoder
     * @param lastEncInputBufferId
     * @return the number of bytes transmitted, -1 if the stream is at its end
     */
    private int queueInput(InputStream inputStream, boolean eos, MediaCodec encoder, ByteBuffer[] inputBuffers,
                           int lastEncInputBufferId) {

        ByteBuffer encBuffer = inputBuffers[lastEncInputBufferId];
        // clear() resets the position and sets the limit to the capacity, so encInputLimit is the
        // full buffer size.
        encBuffer.clear();
        int encInputLimit = encBuffer.limit();

        int bytesRead = 0;
        try {
            // Returns -1 once the stream is exhausted.
            bytesRead = inputStream.read(readBuffer, 0, encInputLimit);

            if (bytesRead != -1 && bytesRead <= encInputLimit) {
                // copy stream to encoder's inBuffer
                encBuffer.put(readBuffer, 0, bytesRead);
                // The timestamp is taken before submittedBytes grows, so it marks the start of
                // this chunk. The first chunk is at 0 and the next one starts at the duration of
                // the first.
                encoder.queueInputBuffer(lastEncInputBufferId, 0, bytesRead, getPresentationTimeUs(), 0);

                Logger.debug(TAG, String.format("queueInputBuffer sample : bytesRead %d, sumittedBytes %d, timeUs %d, ",
                        bytesRead,
                        submittedBytes,
                        getPresentationTimeUs()));

                submittedBytes += bytesRead;
            } else if (bytesRead == -1 && eos) {
                // The end-of-stream flag is queued only when the caller asked for it and the
                // stream is exhausted.
                encoder.queueInputBuffer(lastEncInputBufferId, 0, 0, getPresentationTimeUs(),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Logger.debug(TAG, "queueInputBuffer EOS ");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug(TAG, "queueInputBuffer error : " + e.toString());
        }
        // Returns the bytes read, -1 at end of stream, or 0 if the read threw.
        return bytesRead;
    }

    /**
     * Example: at 44100 Hz stereo, 176400 bytes is 44100 frames, which gives 1000000 microseconds.
     * Integer division drops partial frames.
     */
    private long getPresentationTimeUs() {
        // 16-bit samples: submittedBytes / (channels * 2) = frame count
        return (1000000L * (submittedBytes / (format.getChannelCount() * 2))) / format.getSampleRate();

    }

    /**
     * A zero sample is silence in signed 16-bit PCM. The frame count is truncated, and the result
     * has rate * ms / 1000 * channels * 2 bytes.
     */
    private byte[] createSilence(int channelsCount, int sampleRate, int durationMs) {
        int numChannels = channelsCount;
        int bytePerChannel = 2;
        int samplesNumber = sampleRate * durationMs / 1000;
        byte[] returnBytes = new byte[samplesNumber * numChannels * bytePerChannel];
        Arrays.fill(returnBytes, (byte) 0);
        return returnBytes;
    }

    @Override
    public long getPositionUs() {
        // The clock reports the time of audio queued to the encoder, not of what has been encoded
        // or written.
        return getPresentationTimeUs();
    }

    /**
     * The encoder is its own clock source.
     */
    public com.google.android.exoplayer.MediaClock getSource() {
        return this;
    }
}
