package com.velsavan.tracking.provider.http;

import com.google.gson.JsonObject;
import com.velsavan.tracking.serializable.TKPackage;

/**
 * An event of an HTTP provider as posted to its server: {"event_name", "common_params", "params"}.
 */
public class TKHTTPPackage extends TKPackage {
    public TKHTTPPackage(String url, String event, JsonObject commonParams, JsonObject params) {
        super(url, content(event, commonParams, params));
    }

    private static String content(String event, JsonObject commonParams, JsonObject params) {
        JsonObject content = new JsonObject();
        content.addProperty("event_name", event);
        content.add("common_params", commonParams);
        content.add("params", params);
        return content.toString();
    }
}
