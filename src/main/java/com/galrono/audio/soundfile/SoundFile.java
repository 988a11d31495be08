package com.galrono.audio.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * An audio file decoded to 16-bit PCM with MediaExtractor and MediaCodec, cut into frames of
 * 1024 samples; each frame keeps its gain (the square root of its loudest sample) for drawing a
 * waveform.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Returns false to stop decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    private static final int SAMPLES_PER_FRAME = 1024;

    private String filePath;
    private int sampleRate;
    private int channels;
    private int numSamples;
    private int numFrames;
    private int[] frameGains;

    /**
     * Decodes the file at path. The listener may be null.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.readFile(file, listener);
        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    private void readFile(File file, ProgressListener listener) throws IOException {
        filePath = file.getPath();
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(filePath);
        MediaFormat format = null;
        int track = 0;
        for (; track < extractor.getTrackCount(); track++) {
            format = extractor.getTrackFormat(track);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(track);
                break;
            }
        }
        if (track == extractor.getTrackCount()) {
            extractor.release();
            throw new IOException("No audio track found in " + filePath);
        }
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        long time = extractor.getSampleTime();
                        codec.queueInputBuffer(in, 0, size, time, 0);
                        extractor.advance();
                        if (listener != null && durationUs > 0 && !listener.reportProgress((double) time / durationUs)) {
                            break;
                        }
                    }
                }
            }
            int out = codec.dequeueOutputBuffer(info, 10000);
            if (out >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(out);
                byte[] chunk = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(chunk, 0, info.size);
                pcm.write(chunk, 0, chunk.length);
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }
        }
        codec.stop();
        codec.release();
        extractor.release();

        ShortBuffer samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        numSamples = samples.remaining() / Math.max(1, channels);
        numFrames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        frameGains = new int[numFrames];
        for (int i = 0; i < numFrames; i++) {
            int gain = 0;
            for (int j = 0; j < SAMPLES_PER_FRAME && samples.remaining() > 0; j++) {
                int value = 0;
                for (int k = 0; k < channels && samples.remaining() > 0; k++) {
                    value += Math.abs(samples.get());
                }
                value /= Math.max(1, channels);
                gain = Math.max(gain, value);
            }
            frameGains[i] = (int) Math.sqrt(gain);
        }
    }
}
