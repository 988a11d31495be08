/*
 * Immutable event pairing the new per-slide duration with the preset it came from.
 */
package com.galrono.pixgram.event;

import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;

/**
 * Posted when the duration per image slide or its preset changes.
 */
public class DurationChangedEvent {

    public final int duration;
    public final DurationStyle style;

    public DurationChangedEvent(int duration, DurationStyle style) {
        this.duration = duration;
        this.style = style;
    }
}
