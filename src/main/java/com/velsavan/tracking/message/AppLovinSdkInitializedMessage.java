package com.velsavan.tracking.message;

/**
 * Posted (sticky) when the AppLovin SDK has initialized, with the country its configuration names.
 */
public class AppLovinSdkInitializedMessage {
    public final String countryCode;

    public AppLovinSdkInitializedMessage(String countryCode) {
        this.countryCode = countryCode;
    }
}
