// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), with the members the app calls.
// The served audience-network-sdk 5.1.0 neither has the 4.x API the code calls nor loads on the JVM
// (its class files fail verification), so no ad ever fills here.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");

    private final String errorMessage;

    /**
     * Drops errorCode, which the real AdError keeps for getErrorCode().
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
