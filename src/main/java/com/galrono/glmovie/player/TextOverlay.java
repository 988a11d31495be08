/*
 * Mutable style for a text overlay such as the watermark: text, font, size, color, outline,
 * transform, alignment and display time. The no-argument form gives white text with no content and
 * the default font.
 */
package com.galrono.glmovie.player;

import android.graphics.Color;
import android.graphics.Typeface;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.FontUtils;

public class TextOverlay {

    public String text;
    public Typeface typeface;
    public float textSize;
    public int color;
    // Long, in milliseconds
    public long durationMs;
    public float rotation;
    public float scaleX;
    public float scaleY;
    public int outlineColor;
    public Alignment alignment;

    public TextOverlay() {
        this(null, Color.WHITE, null);
    }

    public enum Alignment {
        CENTER,
        BOTTOM_RIGHT
    }
    /**
     * A null typeface falls back to the app's default font; the rest start at size 70, one second,
     * no rotation, unit scale, opaque black outline and centered.
     */
    public TextOverlay(final String text, final int color, final Typeface typeface) {
        this.text = text;
        this.typeface = typeface == null? FontUtils.getDefaultTypeface(PGApp.getInstance()) : typeface;
        this.textSize = 70;
        this.color = color;
        this.durationMs = 1000;
        this.rotation = 0;
        this.scaleX = 1;
        this.scaleY = 1;
        outlineColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        this.alignment = Alignment.CENTER;
    }
}
