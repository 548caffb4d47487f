package com.brilano.payment.utils;

import com.android.billingclient.api.BillingClient;

/**
 * Result of an IabHelper operation: a Play Billing response code, or one of IabHelper's own
 * IABHELPER_* codes, with a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == BillingClient.BillingResponseCode.OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
