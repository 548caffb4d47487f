/*
 * Carries an integer error code and a message for ad cache operations, created only through the
 * zadCacheError factory. The class also groups the numeric code constants and the string reason
 * constants.
 */
package com.velsavan.ad.model.bo;

public class AdError {
    /**
     * Small codes 0 through 9 sit beside four-digit codes; the sequential group uses some of them
     * to decide between skipping one instance and stopping its run.
     */
    public static final int ERROR_CODE_IS_LOADING = 0;
    public static final int ERROR_CODE_IS_SHOWING = 1;

    public static final int ERROR_CODE_IS_PARTNER_BLOCKED = 2;
    public static final int ERROR_CODE_OVER_LIMITATION = 3;
    public static final int ERROR_CODE_LOWER_PRICE = 4;
    public static final int ERROR_CODE_LOADING_TIMEOUT = 5;
    public static final int ERROR_CODE_NULL_INSTANCE = 6;
    public static final int ERROR_CODE_INVALID_OPERATION = 7;

    public static final int ERROR_CODE_SHOWRATE_BLOCKED = 8;
    public static final int ERROR_CODE_BIDDING_FAILED = 9;
    public static final int ERROR_CODE_QUALITY_FILTERED = 1016;

    public static final int ERROR_CODE_INVALID_STATE = 1003;
    public static final int ERROR_CODE_ALREADY_LOADED = 1200;
    public static final int ERROR_CODE_PARTNER_NOT_INITIALIZED = 1001;
    public static final int ERROR_CODE_PARTNER_CALLBACK = 1002;
    public static final int ERROR_CODE_LOAD_FAILED = 1014;
    public static final int ERROR_CODE_MAX_RETRY_REACHED = 1015;


    public static final String ERROR_SHOW_IMPL_FALSE = "show_impl_false";
    public static final String ERROR_NOT_READY = "not_ready";
    public static final String ERROR_TIME_OUT = "time_out";
    public static final String ERROR_UNKNOWN = "unknown";


    private final String errorMessage;
    private final int errorCode;

    /**
     * Replaces a null or empty message with a fixed default, so getErrorMessage never returns null
     * or empty text.
     */
    private AdError(int errorCode, String errorMessage){
        this.errorMessage = (errorMessage == null || errorMessage.isEmpty())?"ZAD unknown error":errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * Passes any code through unchanged; codes are not checked against the constants above.
     */
    public static AdError zadCacheError(int errorCode,String errorMessage){
        return new AdError(errorCode,errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
