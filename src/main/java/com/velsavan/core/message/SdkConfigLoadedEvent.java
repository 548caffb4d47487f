package com.velsavan.core.message;

import com.google.gson.JsonObject;

/**
 * Posted (sticky) when a config request to the SDK config server ends; the config is null when it
 * failed.
 */
public class SdkConfigLoadedEvent {
    private final JsonObject sdkConfig;

    public SdkConfigLoadedEvent(JsonObject sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    public JsonObject getSdkConfig() {
        return sdkConfig;
    }
}
