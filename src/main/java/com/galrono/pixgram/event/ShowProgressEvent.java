/*
 * Pause or resume request coded as an int action.
 */
package com.galrono.pixgram.event;

/**
 * Asks the preview to pause (1) or resume (2) its playback while a panel or dialog is busy.
 */
public class ShowProgressEvent {

    private final int action;

    public ShowProgressEvent(int action) {
        this.action = action;
    }

    /**
     * Any other action, such as 0, answers false here and in shouldResume.
     */
    public boolean shouldPause() {
        return action == 1;
    }

    public boolean shouldResume() {
        return action == 2;
    }
}
