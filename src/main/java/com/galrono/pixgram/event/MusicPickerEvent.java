package com.galrono.pixgram.event;

/**
 * A music picker notice; the picker fragment subscribes to it and nothing is carried.
 */
public class MusicPickerEvent {
}
