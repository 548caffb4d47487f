/*
 * Collects string, number and boolean properties into one JsonObject through chained calls. build
 * returns that same object, so any later add still changes it.
 */
package com.velsavan.tracking.utils;

import com.google.gson.JsonObject;

/**
 * Builds a JsonObject one property at a time.
 */
public class JsonObjectBuilder {
    private final JsonObject jsonObject = new JsonObject();

    public JsonObjectBuilder addKeyValue(String key, String value) {
        // Adding a key again replaces its earlier value, as JsonObject.addProperty does.
        jsonObject.addProperty(key, value);
        return this;
    }

    public JsonObjectBuilder addKeyValue(String key, Number value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JsonObjectBuilder addKeyValue(String key, Boolean value) {
        jsonObject.addProperty(key, value);
        return this;
    }

    public JsonObject build() {
        return jsonObject;
    }
}
