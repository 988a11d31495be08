/*
 * Immutable result of a billing step, pairing the raw Play response code with a readable message.
 */
package com.galrono.pixgram.billing;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of a BillingHelper call: a Play billing response code and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponse.OK;
    }

    /**
     * Any code other than OK counts as a failure, a user cancellation included.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
