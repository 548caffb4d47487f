// Stand-in for the configuration the AppLovin SDK reports at initialization: the device's country,
// and whether the GDPR consent flow applies there (EU/EEA, UK, Switzerland).
package com.applovin.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH"));

    private final String countryCode;
    private final ConsentFlowUserGeography geography;

    AppLovinSdkConfiguration(String countryCode, ConsentFlowUserGeography geography) {
        this.countryCode = countryCode;
        this.geography = geography;
    }

    /**
     * Reads the first device locale's country, so de_DE gives "DE", then GDPR, then APPLIES, and a
     * locale with no country gives UNKNOWN; the SDK gets the country from its server instead.
     */
    static AppLovinSdkConfiguration forDevice(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        ConsentFlowUserGeography geography = country.isEmpty() ? ConsentFlowUserGeography.UNKNOWN
                : GDPR_COUNTRIES.contains(country) ? ConsentFlowUserGeography.GDPR : ConsentFlowUserGeography.OTHER;
        return new AppLovinSdkConfiguration(country, geography);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return geography;
    }

    public ConsentDialogState getConsentDialogState() {
        switch (geography) {
            case GDPR:
                return ConsentDialogState.APPLIES;
            case OTHER:
                return ConsentDialogState.DOES_NOT_APPLY;
            default:
                return ConsentDialogState.UNKNOWN;
        }
    }
}
