package com.velsavan.core.message;

/**
 * Posted (sticky) when the AppLovin SDK has initialised.
 */
public class ZenALSDKInitialized {
    public final String countryCode;

    public ZenALSDKInitialized(String countryCode) {
        this.countryCode = countryCode;
    }
}
