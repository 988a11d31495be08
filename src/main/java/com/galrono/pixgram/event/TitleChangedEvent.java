/*
 * Partial update of the video title, in which each field may be a no-change sentinel.
 */
package com.galrono.pixgram.event;

import android.graphics.Typeface;

/**
 * Posted when the title text, colour or font changes. A null text or typeface, or the colour 1, leaves
 * that value as it is.
 */
public class TitleChangedEvent {

    public final String title;
    /**
     * Because this is a colour int, the value 1 cannot itself be chosen as a title colour.
     */
    public final int color;
    public final Typeface typeface;

    public TitleChangedEvent(String title, int color, Typeface typeface) {
        this.title = title;
        this.color = color;
        this.typeface = typeface;
    }
}
