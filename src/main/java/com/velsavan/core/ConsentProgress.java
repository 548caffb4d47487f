package com.velsavan.core;

/**
 * Steps of the consent flow reported to ZenUserConsentProgressListener.
 */
public enum ConsentProgress {
    ConsentStarted(0),
    ConsentPrivacyPrompted(1),
    ConsentPrivacyAccepted(2),
    ConsentDone(3);

    private final int value;

    ConsentProgress(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
