package com.tortanix.connect;

import com.brilano.tracking.ITrackingProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.manager.TKManager;

/** Hands the game's tracking events on to the SDK's tracking module (TKManager and its providers). */
public class TrackingWrapper implements ITrackingProvider {

    @Override
    public void trackEvent(String eventName, String params) {
        JsonObject properties = params == null || params.isEmpty() ? null : JsonParser.parseString(params).getAsJsonObject();
        TKManager.getInstance().trackEvent(eventName, properties);
    }

    /** The Adjust id the tracking module received, or "" until then. */
    public static String getAdjustId() {
        String adjustId = ZenRuntimeProperties.getAdjustId();
        return adjustId == null ? "" : adjustId;
    }
}
