/*
 * Event with no data; only its type tells it apart when posted.
 */
package com.galrono.mediapicker.event;

public class ScrollEvent {
    public ScrollEvent() {
    }
}
