/*
 * Lists the output frame shapes; they are saved by ordinal, so their order matters.
 */
package com.galrono.pixgram.watermark;

public enum OutputSize {
    SQUARE, LANDSCAPE, PORTRAIT;

    public static OutputSize defaultSize() {
        return SQUARE;
    }
}
