/*
 * Fetches user action events from the tracking backend by posting a small JSON request and mapping
 * the JSON reply onto a response object. Two endpoints share the base URL from TKNetworkUtils: one
 * keyed by package, user id and adjust id, and an admin debug one keyed only by package. Both
 * calls block the calling thread until the HTTP helper returns a string, and both return null when
 * that string is null or empty.
 */
package com.velsavan.tracking.manager.useract;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.manager.internal.TKNetworkUtils;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

import java.util.ArrayList;

public class TKUserActEventsReader {

    private static boolean isSent = false;

    Context context;

    public TKUserActEventsReader(Context context) {
        this.context = context;
    }

    private String getUserActEventsUrl() {
        return TKNetworkUtils.getBaseUrl() + "get_user_act_event";
    }

    private String getDebugUserActEventsUrl() {
        return TKNetworkUtils.getBaseUrl() + "admin/get_debug_act_event";
    }

    /**
     * Needs no user id; the request carries only the package name and the SDK version string.
     */
    public TKUserActEventsResponse loadUserActDebugEvents() {
        JsonObject request = new JsonObject();
        request.addProperty("packageName", context.getPackageName());
        request.addProperty("sdkVersion", "9.9.17.4");
        String resp = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, request.toString(), getDebugUserActEventsUrl());
        if (resp == null || resp.length() == 0) {
            LogTool.e("tortanix", "Failed to get resp from server: " + getDebugUserActEventsUrl());
            return null;
        }
        // The parse is unguarded, so a non-JSON body or a JSON array reply throws to the caller
        // instead of returning null.
        return TKUserActEventsResponse.fromJson((new JsonParser()).parse(resp).getAsJsonObject());
    }

    public TKUserActEventsResponse loadUserActEvents(String userIdStr) {
        // An absent or empty user id ends the call before any network request is made.
        if (userIdStr == null || userIdStr.length() == 0) {
            LogTool.w("tortanix", "userId is not ready, skip load userprofile.");
            return null;
        }
        JsonObject request = new JsonObject();
        request.addProperty("packageName", context.getPackageName());
        request.addProperty("userId", userIdStr);
        request.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
        request.addProperty("sdkVersion", "9.9.17.4");
        String resp = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, request.toString(), getUserActEventsUrl());
        if (resp == null || resp.length() == 0) {
            LogTool.e("tortanix", "Failed to get resp from server: " + getUserActEventsUrl());
            return null;
        }
        JsonObject respJson = (new JsonParser()).parse(resp).getAsJsonObject();
        return TKUserActEventsResponse.fromJson(respJson);
    }

    /**
     * Plain holder filled by Gson; the field names must match the JSON keys err_code and events
     * exactly.
     */
    public static class TKUserActEventsResponse {
        public String err_code;
        public ArrayList<TKSDKEvent> events;

        public TKUserActEventsResponse() {
        }

        /**
         * Only an exact, case-sensitive "OK" counts as success; null or "ok" is invalid.
         */
        public boolean isValid() {
            return err_code != null && err_code.equals("OK");
        }

        public static TKUserActEventsResponse fromJson(JsonObject jsonObject) {
            Gson gson = new Gson();
            // Gson sets fields by name through reflection; missing keys leave fields null and
            // unknown keys are ignored.
            return gson.fromJson(jsonObject, TKUserActEventsResponse.class);
        }

        @Override
        public String toString() {
            return "TKUserProfile{" +
                    "err_code='" + err_code + '\'' +
                    ", events=" + events +
                    '}';
        }
    }
}
