package com.galrono.pixgram.event;

/**
 * Asks the browse screen to go back, as the back key does.
 */
public class BackRequestEvent {
}
