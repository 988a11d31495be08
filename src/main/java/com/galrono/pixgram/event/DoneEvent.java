package com.galrono.pixgram.event;

/**
 * Posted when an option panel of the preview is closed.
 */
public class DoneEvent {
}
