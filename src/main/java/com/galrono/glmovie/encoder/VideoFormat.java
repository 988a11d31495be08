package com.galrono.glmovie.encoder;

/**
 * The output video stream: codec mime type, frame size, frame rate and bit rate (bits/s).
 */
public class VideoFormat {
    private final String mimeType;
    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitrate;

    public VideoFormat(String mimeType, int width, int height, int frameRate, int bitrate) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
