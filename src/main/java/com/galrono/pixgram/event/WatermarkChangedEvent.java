/*
 * Immutable event holding a watermark title, colour and typeface; the constructor stores them
 * unchanged into public final fields that subscribers read directly.
 */
package com.galrono.pixgram.event;

import android.graphics.Typeface;

/**
 * Posted when the watermark text, colour or font changes. A null text or typeface, or the colour 1, leaves
 * that value as it is.
 */
public class WatermarkChangedEvent {

    public final String title;
    public final int color;
    public final Typeface typeface;

    public WatermarkChangedEvent(String title, int color, Typeface typeface) {
        this.title = title;
        this.color = color;
        this.typeface = typeface;
    }
}
