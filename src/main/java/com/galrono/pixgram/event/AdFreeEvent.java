package com.galrono.pixgram.event;

/**
 * Asks the home screen to open the store, where ads can be removed.
 */
public class AdFreeEvent {
}
