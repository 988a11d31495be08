package com.galrono.glmovie.encoder;

/**
 * The output audio stream: codec mime type, sample rate (Hz) and channel count.
 */
public class AudioFormat {
    private final String mimeType;
    private final int sampleRate;
    private final int channelCount;

    public AudioFormat(String mimeType, int sampleRate, int channelCount) {
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
