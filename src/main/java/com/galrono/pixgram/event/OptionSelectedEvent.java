/*
 * Immutable event that reports a tapped option-bar entry by its resource id.
 */
package com.galrono.pixgram.event;

/**
 * Posted when an option of the preview's option bar is tapped; carries its R.id.ID_OPTION_* id.
 */
public class OptionSelectedEvent {

    private final int optionId;

    public OptionSelectedEvent(int optionId) {
        this.optionId = optionId;
    }

    public int getOptionId() {
        return optionId;
    }
}
