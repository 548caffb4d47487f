// Stand-in for the Facebook Audience Network error (com.facebook.ads.AdError).
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * This stub keeps the code but has no getErrorCode, which the SDK's AdError provides.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
