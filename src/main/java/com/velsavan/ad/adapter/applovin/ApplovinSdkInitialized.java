package com.velsavan.ad.adapter.applovin;

/**
 * Posted (sticky) on EventBus once the AppLovin SDK has initialized, with what its configuration
 * tells of the user.
 */
public class ApplovinSdkInitialized {
    private final String countryCode;
    /** 1 the consent dialog applies, 0 it does not, -1 unknown. */
    private final Integer consentDialogState;

    public ApplovinSdkInitialized(String countryCode, Integer consentDialogState, String geography) {
        this.countryCode = countryCode;
        this.consentDialogState = consentDialogState;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Integer getConsentDialogState() {
        return consentDialogState;
    }
}
