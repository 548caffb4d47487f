/*
 * Each event is a plain holder whose public final fields are set once in its constructor.
 * Subscribers read these fields; the classes themselves do no work.
 */
package com.velsavan.core;

/**
 * Events the core posts on the default EventBus.
 */
public class ZenEvents {

    /** Location from the privacy server as JSON, or "-1" when the check failed. */
    public static class OnGetLocationInfo {
        public final String locationInfo;

        public OnGetLocationInfo(String locationInfo) {
            this.locationInfo = locationInfo;
        }
    }

    /**
     * Carries the address, version and type of the consent that was accepted.
     */
    public static class UserConsentAccepted {
        public final String consentedUrl;
        public final int consentedVersion;
        public final String consentedType;

        public UserConsentAccepted(String consentedUrl, int consentedVersion, String consentedType) {
            this.consentedUrl = consentedUrl;
            this.consentedVersion = consentedVersion;
            this.consentedType = consentedType;
        }
    }

    /**
     * Carries the whole ZenUserConsent after its data changed, not just the changed fields.
     */
    public static class UserConsentDataChanged {
        public final ZenUserConsent userConsent;

        public UserConsentDataChanged(ZenUserConsent userConsent) {
            this.userConsent = userConsent;
        }
    }

    /**
     * Carries the privacy policy address and consent type of the prompt that was shown, with
     * hasGotUserConsent as the poster passes it.
     */
    public static class UserConsentPrompted {
        public final String privacyPolicyUrl;
        public final String consentType;
        public final boolean hasGotUserConsent;

        public UserConsentPrompted(String privacyPolicyUrl, String consentType, boolean hasGotUserConsent) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            this.consentType = consentType;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }

    /**
     * Carries the address of a link opened from the consent content, with the same consent type
     * and flag as the prompt.
     */
    public static class UserConsentLinkViewed {
        public final String url;
        public final String consentType;
        public final boolean hasGotUserConsent;

        public UserConsentLinkViewed(String url, String consentType, boolean hasGotUserConsent) {
            this.url = url;
            this.consentType = consentType;
            this.hasGotUserConsent = hasGotUserConsent;
        }
    }
}
