package com.velsavan.tracking.manager.protocol;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

/**
 * What one provider records for a TKSDKEvent: the provider, the event name and token it uses, and
 * the event's arguments.
 */
public class TKSDKEventMessage {
    public String provider;
    public String event_name;
    public String event_token;
    public JsonObject args;

    public TKEventRecorderModel createRecorderModel() {
        TKEventRecorderModel recorderModel = new TKEventRecorderModel();
        recorderModel.provider = provider;
        recorderModel.eventToken = event_token;
        return recorderModel;
    }

    public String getEventName() {
        return event_name;
    }

    public JsonObject getJsonArgs() {
        return args;
    }
}
