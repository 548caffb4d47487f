// Stand-in for FairBid's offer wall privacy consents (GDPR and CCPA).
package com.fyber.fairbid.sdk.privacy;

public abstract class OfferWallPrivacyConsent {
    public static class GDPR extends OfferWallPrivacyConsent {
        private final boolean consent;

        public GDPR(boolean consent) {
            this.consent = consent;
        }

        @Override
        public String toString() {
            return "GDPR{" + consent + "}";
        }
    }

    public static class CCPA extends OfferWallPrivacyConsent {
        private final String privacyString;

        public CCPA(String privacyString) {
            this.privacyString = privacyString;
        }

        @Override
        public String toString() {
            return "CCPA{" + privacyString + "}";
        }
    }
}
