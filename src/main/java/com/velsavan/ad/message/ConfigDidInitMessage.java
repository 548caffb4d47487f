package com.velsavan.ad.message;

import com.google.gson.JsonObject;

/**
 * Posted (sticky) on EventBus once an ad config has been applied.
 */
public class ConfigDidInitMessage {
    private final JsonObject config;

    public ConfigDidInitMessage(JsonObject config) {
        this.config = config;
    }

    public JsonObject getConfig() {
        return config;
    }
}
