/*
 * Holds startUs and endUs as longs, plus an int position and a selected flag; the constructor
 * takes position before the selection flag.
 */
package com.galrono.mediapicker.event;

public class TrimRangeEvent {
    public long startUs;
    public long endUs;
    public boolean selected;
    public int position;

    public TrimRangeEvent(long startUs, long endUs, int position, boolean isSelected) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.selected = isSelected;
        this.position = position;
    }
}
