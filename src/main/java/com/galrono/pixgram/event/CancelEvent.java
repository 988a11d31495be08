package com.galrono.pixgram.event;

/**
 * Posted by the music picker's cancel button; the picker screen closes without a result.
 */
public class CancelEvent {
}
