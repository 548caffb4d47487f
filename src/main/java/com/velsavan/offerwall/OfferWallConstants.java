/*
 * Holds the fixed values shared by the OfferWall module: a 30-minute cache expiry, the log tag,
 * and two nested groups of strings. EventParams names the JSON keys written into tracked event
 * payloads, and Events names the events sent to tracking.
 */
package com.velsavan.offerwall;

/**
 * Centralized constants for the OfferWall SDK module.
 */
public class OfferWallConstants {
    

    
    /**
     * Default OfferWall cache expiration time.
     */
    public static final long DEFAULT_CACHE_EXPIRATION_MS = 1000 * 60 * 30; // 30 minutes
    
    /**
     * Log tag for OfferWall module.
     */
    public static final String LOG_TAG = "[ZenOfferWall]";
    
    /**
     * Event parameter keys.
     */
    public static class EventParams {
        public static final String PLACEMENT = "placement";
        /**
         * Error parameters only add this key when the error has a message; ERROR_CODE is always
         * added.
         */
        public static final String ERROR = "error";
        public static final String ERROR_CODE = "errorCode";
        public static final String AMOUNT = "amount";
        public static final String CURRENCY_ID = "currencyId";
        public static final String CURRENCY_NAME = "currencyName";
        public static final String TRANSACTION_ID = "transactionId";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String TIMESTAMP = "timestamp";
        /**
         * trackEvent adds MODULE, SDK_VERSION and TIMESTAMP to every event, replacing any value
         * the caller set under these keys.
         */
        public static final String MODULE = "module";
        public static final String GDPR_CONSENT = "gdprConsent";
        public static final String HAS_CCPA_STRING = "hasCcpaString";
        public static final String HAS_USER_ID = "hasUserId";
    }
    
    /**
     * Event names.
     */
    public static class Events {
        /**
         * Sent after the adapter reports a successful start, with appId and userId taken from the
         * config.
         */
        public static final String INITIALIZED = "offerwall_initialized";
        public static final String DID_SHOW = "offerwall_did_show";
        public static final String DID_DISMISS = "offerwall_did_dismiss";
        public static final String SHOW_FAILED = "offerwall_show_failed";
        public static final String REWARD_RECEIVED = "offerwall_reward_received";
        public static final String REWARD_FAILED = "offerwall_reward_failed";
    }
}
