package com.velsavan.tracking;

import static net.brilano.GameStart.waitFor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.tracking.manager.TKManager;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.TrackingRoutes;

/** What the tracking tests share: the started module and what the providers received. */
public final class TKTestSupport {
    private TKTestSupport() {
    }

    /** TKManager as the started Application left it (ZenApp.init runs in Application.onCreate). */
    public static TKManager startedTracking() throws InterruptedException {
        waitFor("TKManager initialized", TKManager::isIsInitialized);
        return TKManager.getInstance();
    }

    /** The app events the Facebook SDK created (its APP_EVENTS log, on outside production). */
    public static List<JsonObject> facebookEvents(String eventName) {
        List<JsonObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            int start = item.msg.indexOf("Created app event '");
            if (start < 0) continue;
            String json = item.msg.substring(start + "Created app event '".length(), item.msg.lastIndexOf('\''));
            JsonObject event = JsonParser.parseString(json).getAsJsonObject();
            if (eventName.equals(event.get("_eventName").getAsString())) events.add(event);
        }
        return events;
    }

    /** The packages the SDK's HTTP provider posted to the stub server for an event name. */
    public static List<JsonObject> sdkHttpEvents(String eventName) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject pack : TrackingRoutes.received("/api3/sdk_event")) {
            if (eventName.equals(pack.get("event_name").getAsString())) events.add(pack);
        }
        return events;
    }
}
