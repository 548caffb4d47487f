/*
 * Builds one event by chaining addProperty calls into a JsonObject, then send passes the name and
 * that object to a process-wide sender set through setEventSender. Until a sender is set, send
 * only logs the event.
 */
package com.velsavan.core.tracking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;

/**
 * One SDK-internal event (name + properties). send() hands it to the sender that the tracking
 * module installs; without one the event is only logged.
 */
public class SDKTracker {
    public interface EventSender {
        void sendEvent(String eventName, JsonObject params);
    }

    /**
     * volatile, so a sender installed on one thread is seen by send on another.
     */
    private static volatile EventSender eventSender;

    private final String eventName;
    private final JsonObject params = new JsonObject();

    public SDKTracker(String eventName) {
        this.eventName = eventName;
    }

    public static void setEventSender(EventSender sender) {
        eventSender = sender;
    }

    public SDKTracker addProperty(String key, String value) {
        params.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, Number value) {
        params.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, Boolean value) {
        params.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, JsonElement value) {
        params.add(key, value);
        return this;
    }

    public void send() {
        // Read once into a local, so a sender cleared between the check and the call cannot cause
        // a call on null.
        EventSender sender = eventSender;
        if (sender == null) {
            LogTool.d("tortanix", "SDKTracker %s not sent, no tracking module: %s", eventName, params);
            return;
        }
        sender.sendEvent(eventName, params);
    }
}
