/*
 * Supplies ZenConfigLoaderBase with its fetch step and its check step. getResponseFromServer posts
 * the request JSON to apiUrl and parses the reply as an object; it gives null on an empty reply or
 * on any failure. handleJsonResponse then judges the parsed reply, checking an "error" key first,
 * then the encrypted form, then the plain form. ParamBuilder builds the request that is sent.
 */
package com.velsavan.core.config.loader;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.util.DeviceTool;

import java.util.Map;

/**
 * Loads the SDK config (one section per module: "core", "tracking", "ad" ...) from the config
 * server. A reply is valid when it is an encrypted config (content, key, crc) or a non-empty
 * object whose every value is an object.
 */
public class SdkConfigLoader extends ZenConfigLoaderBase {
    private static final String TAG = "tortanix SdkConfigLoader->";
    public String apiUrl;

    public SdkConfigLoader(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Override
    protected JsonObject getResponseFromServer(JsonObject params) {
        try {
            // A null params object is sent as an empty body.
            String res = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, params == null ? "" : params.toString(), apiUrl, true);
            if (res == null || res.isEmpty()) {
                LogTool.e(TAG, "Empty result from %s with params: %s", apiUrl, params);
                return null;
            }
            // A reply that parses to an array or a primitive makes getAsJsonObject throw; the
            // catch below turns that into a logged null.
            return JsonParser.parseString(res).getAsJsonObject();
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to get response from %s: %s", apiUrl, e.getMessage());
            return null;
        }
    }

    @Override
    protected CheckResult handleJsonResponse(JsonObject json) {
        CheckResult result = new CheckResult();
        // The error check comes first, so a reply with "error" is rejected even when it also holds
        // content, key and crc.
        if (json.has("error")) {
            result.reason = json.get("error").getAsString();
            return result;
        }
        // The encrypted form is accepted once the three keys exist; their values and any other
        // keys are not looked at here.
        if (json.has("content") && json.has("key") && json.has("crc")) {
            result.isValid = true;
            return result;
        }
        // {} is rejected here, since the loop below would find no section to reject it.
        if (json.isEmpty()) {
            result.reason = "empty config";
            return result;
        }
        // For {"core":{},"ad":5} the reason becomes "section ad is not an object"; only the first
        // such section found is reported.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                result.reason = "section " + entry.getKey() + " is not an object";
                return result;
            }
        }
        result.isValid = true;
        return result;
    }

    /**
     * The request: app and device info under the top level, appId / country / channel under "data".
     */
    public static class ParamBuilder {
        private final Context context;
        /**
         * These three fields are optional. A null channel or user id is left out of the request.
         */
        private String channel;
        private String advertisingId;
        private String userId;

        public ParamBuilder(Context context) {
            this.context = context;
        }

        public ParamBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public ParamBuilder setAdvertisingId(String advertisingId) {
            this.advertisingId = advertisingId;
            return this;
        }

        public ParamBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public JsonObject build() {
            JsonObject data = new JsonObject();
            data.addProperty("appId", context.getPackageName());
            // appId and countryCode go under "data", beside the optional channel; all other fields
            // sit at the top level.
            data.addProperty("countryCode", DeviceTool.getCountryCode(context));
            if (channel != null) data.addProperty("channel", channel);

            JsonObject json = new JsonObject();
            json.add("data", data);
            json.addProperty("gameVersion", ZenApp.INSTANCE.getAppVersion());
            json.addProperty("tortanixVersion", ZenApp.getSdkVersion());
            json.addProperty("platform", "android");
            // The API level is sent as a string, e.g. "33".
            json.addProperty("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
            json.addProperty("model", Build.MODEL);
            // Unlike channel and userId, this key is always written: Gson stores a null
            // advertising id as a JSON null.
            json.addProperty("advertisingId", advertisingId);
            // clientId is the device's ANDROID_ID from Settings.Secure.
            json.addProperty("clientId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            if (userId != null) json.addProperty("userId", userId);
            return json;
        }
    }
}
