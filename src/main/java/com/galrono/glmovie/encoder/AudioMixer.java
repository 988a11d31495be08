/*
 * Combines PCM audio from two input sources into one 16-bit little-endian stereo stream at a fixed
 * sample rate. Producers call feed on the sinks returned by getInput, and each feed converts its
 * chunk to 16-bit stereo at the mixer's rate and appends a copy to that input's queue. A consumer
 * calls drainMixed, which flattens the queued chunks and averages the two inputs sample by sample
 * when both are active, or passes one input through when the other is disabled or finished. Every
 * queue and flag access locks the mixer instance, so feed and drainMixed can run on different
 * threads.
 */
package com.galrono.glmovie.encoder;

import com.galrono.common.util.AppUtils.Logger;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Mix audio buffers
 */
public class AudioMixer {

    /**
     * Log tag shared by the mixer and its inputs.
     */
    static final String TAG = AudioMixer.class.getSimpleName();

    /**
     * Starting size of resampleBuffer in bytes; resampleToSampleRate swaps in a larger array
     * whenever a chunk plus one frame does not fit.
     */
    final private int bufferSize = 512000;
    /**
     * Target rate in Hz that every fed chunk is converted to before it is queued.
     */
    private final int sampleRate;
    /**
     * Inputs for source ids 1 and 2; both start disabled, and feed drops data until
     * setEnabled(true) is called.
     */
    private MixerInput firstInput = new MixerInput(1);
    private MixerInput secondInput = new MixerInput(2);
    /**
     * Scratch array reused by every resampleToSampleRate call; it is only used while feed holds
     * the mixer lock, so the two inputs never use it at once.
     */
    private byte[] resampleBuffer;

    public AudioMixer(int sampleRate) {
        this.sampleRate = sampleRate;
        resampleBuffer = new byte[bufferSize];
    }

    /**
     * Maps source id 1 or 2 to its input; any other id yields null.
     */
    public AudioSink getInput(int source) {
        return source == 1 ? firstInput :
                source == 2 ? secondInput : null;
    }

    /**
     * Results: mixed bytes when both inputs are active and both have data; an empty array when
     * both are active but either queue is empty, leaving queued data in place; the whole queue of
     * a single active input, which is empty if nothing is queued; null when the only enabled input
     * has ended or no input is enabled. The caller treats null and empty differently.
     */
    public byte[] drainMixed() {
        synchronized (this) {
            byte[] buffer = null;
            if (firstInput.enabled && !firstInput.isFinished() &&
                    secondInput.enabled && !secondInput.isFinished()) {
                // mix both

                if (!firstInput.isBufferEmpty() && !secondInput.isBufferEmpty()) {

                    // Each drain flattens the whole queue into one array and leaves that queue
                    // empty.
                    byte[] byteBuf1 = drainQueue(firstInput);
                    byte[] byteBuf2 = drainQueue(secondInput);

                    /**
                     * mix buffer1 with buffer2. Assumption: the shorter buffer
                     * is completed
                     */
                    int mixedBufferSize = Math.min(byteBuf1.length, byteBuf2.length); // min

                    // Only the first min(len1, len2) bytes of both arrays are averaged; the longer
                    // tail is kept for the next call.
                    Logger.debug(TAG,
                            String.format("mixAudioBuffer, buf1 size %d, buf2 size %d, mix size %d",
                                    byteBuf1.length, byteBuf2.length, mixedBufferSize));

                    /** mix bytearray buffer **/
                    buffer = mixBuffers(byteBuf1, byteBuf2, mixedBufferSize);

                    // Both queues are already empty, so each leftover becomes the only queued
                    // chunk and stays ahead of later feeds, which cannot run while the lock is
                    // held. Example: 4096 and 6144 bytes mix 4096 bytes, then bytes 4096 to 6143
                    // of the second input are queued again as one 2048-byte chunk and the first
                    // input gets nothing back.
                    firstInput.bufferQueue.clear();
                    // re-queue the bytes that were not mixed
                    int remainedBytes1 = byteBuf1.length - mixedBufferSize;
                    if (remainedBytes1 > 0) {
                        enqueueCopy(firstInput.bufferQueue, byteBuf1, mixedBufferSize, remainedBytes1);
                    }
                    secondInput.bufferQueue.clear();
                    int remainedBytes2 = byteBuf2.length - mixedBufferSize;

                    if (remainedBytes2 > 0) {
                        enqueueCopy(secondInput.bufferQueue, byteBuf2, mixedBufferSize, remainedBytes2);
                    }

                } else {
                    Logger.debug(TAG, String.format(
                            "drainMixedAudioBuffer, buffer1 empty: %s, buffer2 empty %s ",
                            firstInput.isBufferEmpty() ? "true" : "false",
                            secondInput.isBufferEmpty() ? "true" : "false"));
                    // An empty array, not null, means both sources are live but one is not ready
                    // yet; the other's data stays queued for a later call.
                    buffer = new byte[0];
                }

            } else if ((!firstInput.enabled || firstInput.isFinished()) &&
                    secondInput.enabled) {
                // use mAudioBuffer2

                Logger
                        .debug(TAG,
                                String.format(
                                        "drainMixedAudioBuffer, mAudioBuffer1 is not available, mAudioBuffer2 is enabled"));

                // If the second input has ended, buffer stays null.
                if (!secondInput.isFinished()) {
                    Logger.debug(TAG,
                            String.format("drainMixedAudioBuffer, only use mAudioBuffer2"));
                    buffer = drainQueue(secondInput);
                } else {
                    Logger.debug(TAG, String
                            .format("drainMixedAudioBuffer, mAudioBuffer2 is eos"));
                }

            } else if (firstInput.enabled) {
                // use mAudioBuffer1

                Logger
                        .debug(TAG,
                                String.format(
                                        "drainMixedAudioBuffer, mAudioBuffer1 is enabled, mAudioBuffer2 is not available"));

                // If the first input has ended, buffer stays null.
                if (!firstInput.isFinished()) {
                    Logger.debug(TAG,
                            String.format("drainMixedAudioBuffer, only use mAudioBuffer1"));
                    buffer = drainQueue(firstInput);
                } else {
                    Logger.debug(TAG,
                            String.format("drainMixedAudioBuffer, mAudioBuffer1 is eos"));
                }
            } else {
                Logger.debug(TAG,
                        String.format("drainMixedAudioBuffer, no buffer is available"));
            }

            // Still null when no branch drained anything.
            return buffer;
        }
    }

    /**
     * Copies remained bytes to buffer queue
     *
     * @param bufferQueue
     * @param byteBuf2
     * @param mixedBufferSize
     * @param remainedBytes2
     */
    private void enqueueCopy(Queue<byte[]> bufferQueue, byte[] byteBuf2, int mixedBufferSize,
                             int remainedBytes2) {
        // Copies bytes from offset mixedBufferSize to the end of the array and adds them at the
        // tail of the queue.
        byte[] remained = new byte[remainedBytes2];
        System.arraycopy(byteBuf2, mixedBufferSize, remained, 0, remainedBytes2);
        bufferQueue.add(remained);

    }

    /**
     * Sums the chunk lengths in an int so drainQueue can allocate one exact-size array.
     */
    private int sumQueueSize(Queue<byte[]> queue) {
        int size = 0;
        for (byte[] chunck : queue) {
            size += chunck.length;
        }
        return size;
    }

    /**
     * Return an array of queue elements
     *
     * @param audioBuffer
     * @return
     */
    private byte[] drainQueue(MixerInput audioBuffer) {
        // Works in two passes: it sums the sizes, then polls chunks in FIFO order and copies each
        // one at a running offset, so the result is the queued bytes in arrival order and the
        // queue ends up empty.
        byte[] bufferClone;
        if (audioBuffer.isBufferEmpty()) {
            bufferClone = new byte[0];
        } else {
            int size = sumQueueSize(audioBuffer.bufferQueue);
            bufferClone = new byte[size];

            int pos = 0;
            while (!audioBuffer.bufferQueue.isEmpty()) {
                byte[] element = audioBuffer.bufferQueue.poll();
                System.arraycopy(element, 0, bufferClone, pos, element.length);
                pos += element.length;
                Logger.debugWithThread(TAG, String.format("poll bufferQueue[%d], size %d", audioBuffer.sourceId, element.length));
            }
        }
        return bufferClone;
    }

    /**
     * Mix the two input buffers to the buffer. Use simple average of the
     * signed 16-bit samples
     *
     * @param buf1 mixbuffer1
     * @param buf2 mixbuffer2
     * @param size number of bytes to mix
     *
     * @return the mixed buffer
     */
    private byte[] mixBuffers(byte[] buf1, byte[] buf2, int size) {
        // Reads each pair of bytes as a little-endian signed 16-bit sample, so size must be even.
        // Example: 1000 and -3000 give (1000 + -3000) / 2 = -1000. The sum of two shorts fits in
        // an int and half of it fits in a short, so the average cannot overflow, but each input is
        // halved in level.
        byte[] buf = new byte[size];
        for (int i = 0; i < size; i += 2) {
            // The 0xff mask stops the low byte from sign-extending. A low byte of 0xE8 would
            // otherwise set all the high bits and corrupt the sample.
            short av = (short) (((short) (buf1[i + 1]) << 8) | (0xff & (short) (buf1[i])));
            short bv0 = (short) (((short) (buf2[i + 1]) << 8) | (0xff & (short) (buf2[i])));
            short bv = (short) ((av + bv0) / 2);
            buf[i] = (byte) (bv & 0xff);
            // The arithmetic shift and the byte cast store the high 8 bits of the signed sample.
            buf[i + 1] = (byte) (bv >> 8);
        }

        return buf;
    }

    /**
     * Converts one chunk to 16-bit samples and keeps the channel layout and rate. Output size for
     * 24-bit is two thirds of the input, for 8-bit it is double, and for 32-bit it is half. The od
     * buffer is reused if it is large enough, but feed passes null, so feed always gets a new
     * direct buffer.
     */
    private static ByteBuffer resampleTo16BitPcm(ByteBuffer sourceBuffer, int offset, int size, int sourceEncoding, ByteBuffer od) {
        Logger.debugWithThread(TAG, String.format("resampleTo16BitPcm, size %d, sourceEncoding %d",
                size, sourceEncoding));
        ByteBuffer outputBuffer = null;
        int resampledSize;
        switch (sourceEncoding) {
            case 0x80000000: // 24-bit packed PCM
                // Example: 300 bytes is 100 three-byte samples, giving 200 bytes.
                resampledSize = (size / 3) * 2;
                break;
            case 3: // 8-bit PCM
                resampledSize = size * 2;
                break;
            case 0x40000000: // 32-bit PCM
                resampledSize = size / 2;
                break;
            default:
                throw new IllegalStateException();
        }

        outputBuffer = od;
        if (outputBuffer == null || outputBuffer.capacity() < resampledSize) {
            outputBuffer = ByteBuffer.allocateDirect(resampledSize);
        }
        outputBuffer.position(0);
        // The limit is set to exactly the converted length, so feed can read that length back
        // through limit().
        outputBuffer.limit(resampledSize);
        switch (sourceEncoding) {
            case 0x80000000: {
                // Samples are signed but are stored using 24 bits.
                for (int i = offset, n = offset + size; i < n; i += 3) {
                    // Keeps the second and third byte of each 3-byte sample as the new low and
                    // high byte, which drops the least significant byte.
                    outputBuffer.put(sourceBuffer.get(i + 1));
                    outputBuffer.put(sourceBuffer.get(i + 2));
                }
                break;
            }
            case 3: {
                // Samples are unsigned.
                for (int i = offset, n = offset + size; i < n; i++) {
                    // Rescale to 16-bit and re-center the signal on 0.
                    outputBuffer.put((byte) 0);
                    // The unsigned value minus 128 becomes the high byte and the low byte is zero.
                    // Example: 200 gives 72, which is 18432 as a 16-bit sample, and 128 gives 0.
                    outputBuffer.put((byte) ((sourceBuffer.get(i) & 0xFF) - 128));
                }
                break;
            }
            case 0x40000000: {
                // Samples are signed but are stored using 32 bits.
                for (int i = offset, n = offset + size; i < n; i += 4) {
                    // Keeps the upper two of the four bytes of each sample.
                    outputBuffer.put(sourceBuffer.get(i + 2));
                    outputBuffer.put(sourceBuffer.get(i + 3));
                }
                break;
            }
            default:
                throw new IllegalStateException();
        }
        outputBuffer.position(0);
        return outputBuffer;
    }

    /**
     * Expects interleaved 16-bit frames, so a frame is channels * 2 bytes. Example: mono with 400
     * bytes is 200 frames, giving 800 bytes with each sample written to both left and right. Six
     * channels with 1200 bytes is 100 frames, giving 400 bytes that keep only the first two
     * channels.
     */
    private static ByteBuffer resampleToTwoChannel(ByteBuffer sourceBuffer, int offset, int size, int channels) {
        Logger.debugWithThread(TAG, String.format("resampleToTwoChannel, size %d, sourceChannelCount %d",
                size, channels));

        ByteBuffer outputBuffer = null;
        int samples = size / (channels * 2);
        int resampledSize = samples * 2 * 2;

        switch (channels) {
            case 1: // mono
                outputBuffer = ByteBuffer.allocateDirect(resampledSize);
                for (int i = offset, n = offset + size; i < n; i += channels * 2) {
                    byte b0 = sourceBuffer.get(i);
                    byte b1 = sourceBuffer.get(i + 1);
                    outputBuffer.put(b0);
                    outputBuffer.put(b1);
                    outputBuffer.put(b0);
                    outputBuffer.put(b1);
                }
                break;
            case 2: // stereo
                // The stereo case leaves outputBuffer null; feed only calls this method when the
                // count is not 2.
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                outputBuffer = ByteBuffer.allocateDirect(resampledSize);
                for (int i = offset, n = offset + size; i < n; i += channels * 2) {
                    byte srcChannel10 = sourceBuffer.get(i);
                    byte srcChannel11 = sourceBuffer.get(i + 1);
                    byte srcChannel20 = sourceBuffer.get(i + 2);
                    byte srcChannel21 = sourceBuffer.get(i + 3);

                    // discard all channel greater than 2
                    outputBuffer.put(srcChannel10);
                    outputBuffer.put(srcChannel11);
                    outputBuffer.put(srcChannel20);
                    outputBuffer.put(srcChannel21);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported channel count: " + channels);
        }

        // The position is reset only when a buffer was produced, because the stereo case returns
        // null.
        if (outputBuffer != null) outputBuffer.position(0);
        return outputBuffer;
    }

    /**
     * Linearly interpolates 16-bit stereo frames from sourceSampleRate to sampleRate, one channel
     * at a time. It relies on feed having already converted the encoding and the channel count.
     */
    private ByteBuffer resampleToSampleRate(ByteBuffer sourceBuffer, int offset, int size, int sourceSampleRate, int sampleRate) {
        Logger.debugWithThread(TAG, String.format("resampleToSampleRate, size %d, srcSampleRate %d, targetSampleRate %d",
                size, sourceSampleRate, sampleRate));

        Logger.debugWithThread(TAG, String.format("ByteBuffer, position %d, limit %d, capacity %d", sourceBuffer.position(), sourceBuffer.limit(), sourceBuffer.capacity()));

        // 16 bit, stereo, source sample size
        int srcBytesPerSample = 2 * 2;
        int srcSamples = size / srcBytesPerSample;

        int channels = 2;
        int bytesPerChannel = 2;
        int bytesPerSample = channels * bytesPerChannel;

        // Integer arithmetic truncates the frame count. Example: 1000 frames from 44100 to 48000
        // Hz gives 1000 * 48000 / 44100 = 1088.
        int dstSamples = srcSamples * sampleRate / sourceSampleRate;
        int dstSize = dstSamples * channels * bytesPerChannel;


        int offsetBytes = 0;
        // Room for one more frame after the data, filled below.
        int srcSize = size + bytesPerSample; // add an extra frame to avoid overflow
        if (srcSize > resampleBuffer.length) {
            resampleBuffer = new byte[srcSize];
        }
        // A relative get from offset, so this advances sourceBuffer's position by size.
        sourceBuffer.position(offset);
        sourceBuffer.get(resampleBuffer, 0, size);
        if (srcSamples > 0) {
            // Duplicates the last frame into the extra slot. The highest source index is below
            // srcSamples, so its ceiling can equal srcSamples and must read this copy instead of
            // stale bytes.
            System.arraycopy(resampleBuffer, (srcSamples - 1) * bytesPerSample,
                    resampleBuffer, srcSamples * bytesPerSample, bytesPerSample);
        }


        ByteBuffer dstBuffer = ByteBuffer.allocateDirect(dstSize);
        for (int j = 0; j < dstSamples; j++) {
            for (int channel = 0; channel < channels; channel++) {
                int channelBufferOffset = bytesPerChannel * channel;
                // Example: from 22050 to 44100 Hz, j = 3 maps to 1.5, so floor is 1 and ceil is 2.
                float srcSampleIndexFloat = (float) (j * sourceSampleRate) / sampleRate;
                int srcSample0Index = (int) Math.floor(srcSampleIndexFloat);
                int srcSample1Index = (int) Math.ceil(srcSampleIndexFloat);

                // get source samples
                int srcBuffer0Index = srcSample0Index * bytesPerSample + channelBufferOffset;
                byte srcSample0LowByte = resampleBuffer[offsetBytes + srcBuffer0Index];
                byte srcSample0HighByte = resampleBuffer[offsetBytes + srcBuffer0Index + 1];
                short srcSample0 = (short) (((short) (srcSample0HighByte) << 8) |
                        (0xff & (short) (srcSample0LowByte)));

                int srcBuffer1Index = srcSample1Index * bytesPerSample + channelBufferOffset;
                byte srcSample1LowByte = resampleBuffer[offsetBytes + srcBuffer1Index];
                byte srcSample1HighByte = resampleBuffer[offsetBytes + srcBuffer1Index + 1];
                short srcSample1 = (short) (((short) (srcSample1HighByte) << 8) |
                        (0xff & (short) (srcSample1LowByte)));

                // weighted interpolation between p0 and p1
                float weight0 = 1.0f - (srcSampleIndexFloat - srcSample0Index);
                // When floor equals ceil, the factor (ceil - floor) is 0 and sample0 alone is used
                // with weight 1. Otherwise weight1 is the fractional part and the two weights sum
                // to 1. For 1.5 both weights are 0.5.
                float weight1 = (1.0f - (srcSample1Index - srcSampleIndexFloat)) * (srcSample1Index - srcSample0Index);

                // The cast from float to short truncates toward zero.
                short dstSample = (short) ((float) srcSample0 * weight0 + (float) srcSample1 * weight1);

                // write to destination
                dstBuffer.put((byte) (dstSample & 0xFF));
                // Low byte first, matching the little-endian layout that is read above.
                dstBuffer.put((byte) (dstSample >> 8));

            }
        }

        dstBuffer.position(0);
        return dstBuffer;

    }

    /**
     * Contract for producers: feed supplies PCM with its format, setEnabled and setEndOfStream
     * control whether the input takes part in drainMixed, and reset clears it for reuse.
     */
    public interface AudioSink {
        /**
         * Feed audio pcm to the audio sink
         *
         * @param pcm
         */
        public void feed(ByteBuffer pcm, int offset, int size, int sampleRate, int encoding, int channelCount, long timeUs);

        void setEnabled(boolean enable);

        void setEndOfStream();

        void reset();
    }

    /**
     * Per-source state: a queue of converted chunks plus enabled and end-of-stream flags. Every
     * access locks the outer mixer, the same monitor drainMixed holds.
     */
    private class MixerInput implements AudioSink {
        final int sourceId;
        /**
         * Holds 16-bit stereo chunks at the mixer rate, oldest first; drainMixed reads and
         * rewrites it directly.
         */
        Queue<byte[]> bufferQueue;
        boolean enabled;
        private boolean endOfStream;

        public MixerInput(int sourceId) {
            this.sourceId = sourceId;
            bufferQueue = new LinkedList<>();
            enabled = false;
            endOfStream = false;
        }


        @Override
        public void feed(ByteBuffer pcm, int offset, int size, int sampleRate, int sourceEncoding, int sourceChannelCount, long presentationTimeUs) {
            // Taking the mixer lock means a drain never overlaps an append, and the shared
            // resampleBuffer is never used by both inputs at once.
            synchronized (AudioMixer.this) {
                try {
                    Logger.debugWithThread(TAG, String.format(
                            "feed buffer[%d], offset %d, size %d, samplerate %d, sourceEncoding %d, channels %d, timeUs %d",
                            sourceId,
                            offset,
                            size,
                            sampleRate,
                            sourceEncoding,
                            sourceChannelCount,
                            presentationTimeUs));

                    // Data is dropped after end of stream, while the input is disabled, or for an
                    // empty or negative size.
                    if (endOfStream) {
                        Logger.debugWithThread(TAG, "no feed, due to eos");
                    } else if (!enabled) {
                        Logger.debugWithThread(TAG, "no feed, due to not enabled");
                    } else if (size <= 0) {
                        Logger.debugWithThread(TAG, String.format("no feed, due to size %d", size));
                    } else {
                        ByteBuffer src = pcm;
                        int srcOffset = offset;
                        int srcSize = size;
                        // convert to 16-bit stereo PCM at the mixer's sample rate
                        if (sourceEncoding != 2 /*16-bit PCM*/) {
                            src = resampleTo16BitPcm(src, srcOffset, srcSize, sourceEncoding, null);
                            // Each conversion returns a buffer whose data starts at 0 and whose
                            // limit is its length.
                            srcOffset = 0;
                            srcSize = src.limit();
                        }

                        if (sourceChannelCount != 2 /*stereo*/) {
                            src = resampleToTwoChannel(src, srcOffset, srcSize, sourceChannelCount);
                            srcOffset = 0;
                            srcSize = src.limit();
                        }
                        if (sampleRate != AudioMixer.this.sampleRate) {
                            // resample to sample rate
                            src = resampleToSampleRate(src, srcOffset, srcSize, sampleRate, AudioMixer.this.sampleRate);
                            srcOffset = 0;
                            srcSize = src.limit();
                        }

                        // The chunk is queued as its own copy, so later changes to the caller's
                        // buffer do not reach it.
                        byte[] element = new byte[srcSize];
                        src.position(srcOffset);
                        src.get(element, 0, srcSize);

                        bufferQueue.add(element);
                    }
                } catch (Exception e) {
                    Logger.errorThrowable(TAG, e.getMessage() != null ? e.getMessage() : "audio resample error", e);
                    // Rethrown after logging, so the producer sees the failure; nothing is queued
                    // for this call.
                    throw e;
                }
            }

        }

        public boolean isBufferEmpty() {
            synchronized (AudioMixer.this) {
                return bufferQueue.isEmpty();
            }
        }

        @Override
        public void setEnabled(boolean enable) {
            synchronized (AudioMixer.this) {
                // Disabling does not clear queued data; drainMixed skips a disabled input, but its
                // queue stays.
                enabled = enable;
            }
        }

        @Override
        public void setEndOfStream() {
            synchronized (AudioMixer.this) {
                // After this, feed ignores new data, and the input counts as finished once
                // drainMixed has emptied its queue.
                endOfStream = true;
            }
        }

        @Override
        public void reset() {
            synchronized (AudioMixer.this) {
                // Clears the queue and the end-of-stream flag but leaves the enabled flag
                // unchanged.
                bufferQueue.clear();
                endOfStream = false;
            }
        }

        /**
         * True only when the stream has ended and no data is left. The nested isBufferEmpty takes
         * the same reentrant lock again.
         */
        public boolean isFinished() {
            synchronized (AudioMixer.this) {
                return endOfStream && isBufferEmpty();
            }

        }

    }
}
