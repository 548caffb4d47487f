/*
 * Loads the ad configuration from the server info's admin ad config API, which is looked up again
 * on every request. getResponseFromServer posts the params as JSON and parses the reply into an
 * object, returning null on a null reply, non-object JSON or any other failure. handleJsonResponse
 * runs the same checks as AdConfigLoader but stops at the first failure, so the reason always
 * names that check. It sends no tracking event and leaves partner status untouched.
 */
package com.velsavan.ad.manager.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;
import com.velsavan.core.network.ZenHTTP;

import java.util.Objects;

public class AdConfigLoaderByInfo extends ZenConfigLoaderBase {
    public AdConfigLoaderByInfo() {
    }

    public String getApiUrl() {
        return ZenApp.INSTANCE.getServerInfo().getAdminAdConfigApi();
    }

    @Override
    public JsonObject getResponseFromServer(JsonObject params) {
        try {
            // params must not be null; otherwise toString throws, and the catch logs the error and
            // returns null. requireNonNull turns a null reply into an exception that is handled
            // the same way.
            return com.google.gson.JsonParser.parseString(Objects.requireNonNull(ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, params.toString(), getApiUrl(), true))).getAsJsonObject();
        } catch (Exception e) {
            LogTool.e("tortanix AdConfigLoaderByInfo->", e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public CheckResult handleJsonResponse(JsonObject json) {
        CheckResult result = new CheckResult();
        try {
            // An error field ends validation at once. For example, {"error":"x"} returns invalid
            // with reason "x", whatever else the reply holds.
            if (json.has("error")) {
                result.reason = json.get("error").getAsString();
                LogTool.e("tortanix AdConfigLoaderByInfo->", "Get response from server failed: " + result.reason);
                return result;
            }

            if (!json.has("tag")
                    || json.get("tag").getAsString() == null
                    || !json.get("tag").getAsString().equals("zenjoy-ads-3.0")) {
                LogTool.e("tortanix AdConfigLoaderByInfo->", "invalid config get from server! tag mismatch!");
                LogTool.e("tortanix AdConfigLoaderByInfo->", "tag from json: " + (json.get("tag") == null ? "null" : json.get("tag").getAsString()) + " expecting: zenjoy-ads-3.0");
                result.reason = "tag mismatch";
                return result;
            }

            if (!json.has("version") || json.get("version").getAsInt() != AdConstant.AD_CONFIG_VERSION) {
                LogTool.e("tortanix AdConfigLoaderByInfo->", "invalid config get from server, version mismatch");
                result.reason = "version mismatch";
                return result;
            }


            boolean hasAdType = json.has("interstitial") || json.has("rewardedVideo") || json.has("banner") || json.has("appOpen");
            boolean hasNative = json.has("native");
            boolean hasMrec = json.has("mrec");
            hasAdType = hasAdType || hasNative || hasMrec;
            if (!(json.has("partners")) || !hasAdType) {
                LogTool.e("tortanix AdConfigLoaderByInfo->", "invalid config get from server! no partners or no [adtype] settings!");
                result.reason = "no partners or no [adtype] settings";
                return result;
            }
            // Reached only when the tag, version, partners and ad-type checks have all passed.
            result.isValid = true;
            return result;
        } catch (Exception e) {
            result.reason = e.getLocalizedMessage();
            return result;
        }
    }
}
