/*
 * Immutable pairing of an event name with its parameters. The parameters object is stored as
 * given, so later changes made by the caller show through getParameters.
 */
package com.velsavan.tracking.model.po;

import com.google.gson.JsonObject;

/**
 * One event to track: its name and its parameters.
 */
public class TKEvent {
    private final String name;
    private final JsonObject parameters;

    public TKEvent(String name, JsonObject parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public JsonObject getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "TKEvent{name='" + name + "', parameters=" + parameters + "}";
    }
}
