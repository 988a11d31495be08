/*
 * Immutable event carrying a yes or no answer to the ad consent question.
 */
package com.galrono.pixgram.event;

/**
 * Posted when the ad consent answer is known; a granted consent adds the settings' consent row.
 */
public class AdConsentEvent {

    private final boolean consented;

    public AdConsentEvent(boolean consented) {
        this.consented = consented;
    }

    public boolean isConsented() {
        return consented;
    }
}
