/*
 * Fetches the ad configuration from a server, validates it, and builds the request body for that
 * call. getResponseFromServer posts the params JSON to apiUrl and parses the reply into an object;
 * it returns null on an empty reply or any failure. handleJsonResponse checks the reply's tag,
 * version, partners and ad-type sections, and records a failure reason. Unless it throws first, it
 * updates partner banned status and sends one tracking event that carries validity, the reason and
 * per-partner info from buildPartnerInfo. AdConfigParamBuilder gathers app, device and identifier
 * values and turns them into the request JSON through build.
 */
package com.velsavan.ad.manager.loader;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.util.DeviceTool;

import java.util.List;
import java.util.Map;

public class AdConfigLoader extends ZenConfigLoaderBase {
    public String apiUrl;

    public AdConfigLoader(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Keys the result by partner name, so a later partner with the same name replaces an earlier
     * one. banned is added only when true. A name missing from the partner manager's version map
     * is written with a JSON null version.
     */
    public final JsonObject buildPartnerInfo(List<AdPartner> partners) {
        JsonObject info = new JsonObject();
        try {
            Map<String, String> partnerVersions = AdManager.getInstance().getPartnerManager().getPartnerInfo();
            for (int i = 0; i < partners.size(); i++) {
                AdPartner partner = partners.get(i);
                String name = partner.name;
                JsonObject partnerInfoItem = new JsonObject();
                partnerInfoItem.addProperty("name", name);
                boolean banned = partner.banned;
                if (banned)
                    partnerInfoItem.addProperty("banned", banned);
                partnerInfoItem.addProperty("version", partnerVersions.get(name));

                info.add(name, partnerInfoItem);
            }

        } catch (Exception e) {
            // Any exception, such as a null partners list, is logged, and the entries built so far
            // are still returned.
            LogTool.e("tortanix AdConfigLoader->", e.getLocalizedMessage());

        }
        return info;
    }

    @Override
    public JsonObject getResponseFromServer(JsonObject params) {
        try {
            // A null params object is sent as an empty body string. The call hands back the
            // response text directly rather than through a callback.
            String res = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, params == null ? "" : params.toString(), apiUrl, true);
            if (res == null || res.isEmpty()) {
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "Empty result while get response from server" +
                        " with params : " + params +
                        ", apiUrl : " + apiUrl);
                return null;
            }
            // A reply that is valid JSON but not an object throws here, and the catch turns it
            // into null.
            return com.google.gson.JsonParser.parseString(res).getAsJsonObject();
        } catch (Exception e) {
            com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "Failed to get response from server with params : " + params);
            return null;
        }
    }

    @Override
    public CheckResult handleJsonResponse(JsonObject json) {
        // The checks do not return early, and each failing check overwrites reason, so only the
        // last failure is reported. For example, a reply with an error field and a wrong tag ends
        // with reason "tag mismatch".
        CheckResult result = new CheckResult();
        try {
            AdTracker adTracker = new AdTracker("ad_config_loaded");
            if (json.has("error")) {
                result.reason = json.get("error").getAsString();
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "Get response from server failed: " + result.reason);
            }
            // A missing tag, or any tag other than the one expected string, fails this check.
            if (!json.has("tag")
                    || json.get("tag").getAsString() == null
                    || !json.get("tag").getAsString().equals("zenjoy-ads-3.0")) {
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "invalid config get from server! tag mismatch!");
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "tag from json: " + (json.get("tag") == null ? "null" : json.get("tag").getAsString()) + " expecting: zenjoy-ads-3.0");
                result.reason = "tag mismatch";
            }

            // The version must equal AdConstant.AD_CONFIG_VERSION exactly, so older and newer
            // configs are both refused.
            if (!json.has("version") || json.get("version").getAsInt() != AdConstant.AD_CONFIG_VERSION) {
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "invalid config get from server, version mismatch");
                result.reason = "version mismatch";
            }

            // A partners section plus at least one of the six ad-type sections must be present.
            boolean hasAdType = json.has("interstitial") || json.has("rewardedVideo") || json.has("banner") || json.has("appOpen");
            boolean hasNative = json.has("native");
            boolean hasMrec = json.has("mrec");
            hasAdType = hasAdType || hasNative || hasMrec;
            if (!(json.has("partners")) || !hasAdType) {
                com.velsavan.core.LogTool.e("tortanix AdConfigLoader->", "invalid config get from server! no partners or no [adtype] settings!");
                result.reason = "no partners or no [adtype] settings";
            }

            // isValid becomes true only when no check set a reason. An error field alone is
            // therefore enough to mark the result invalid.
            if (!TextUtils.isEmpty(result.reason)) {
                adTracker.addProperty("reason", result.reason);
            } else {
                result.isValid = true;
            }
            adTracker.addProperty("isValid", result.isValid);
            // Partner conversion, the banned-status update and the event still run for an invalid
            // config, so banned flags from a rejected reply are applied as well.
            List<AdPartner> partners = AdConfigManager.convertAdPartners(json.getAsJsonArray("partners"));
            AdManager.getInstance().getPartnerManager().updatePartnerBannedStatus(partners);
            JsonObject partnerInfo = buildPartnerInfo(partners);
            adTracker.addProperty("partners", partnerInfo);
            adTracker.send();

        } catch (Exception e) {
            // An exception anywhere, such as a non-numeric version, leaves isValid false with the
            // exception message as the reason. An exception before send() also means no event is
            // sent.
            result.reason = e.getLocalizedMessage();
        }
        return result;
    }


    /**
     * Collects request fields. appId, the two versions and clientId are fixed at construction; the
     * other ids and the channel are set through chained setters before build.
     */
    public static class AdConfigParamBuilder {

        public Context context;

        public String userId;
        public String advertisingId;
        public String adjustId;
        public String channel;
        public String appId;
        public String gameVersion;
        public String tortanixVersion;
        public String clientId;

        public AdConfigParamBuilder(Context context) {
            // Takes the package name as appId, the app and SDK versions from ZenApp, and the
            // ANDROID_ID secure setting as clientId.
            this(context, context.getPackageName(),
                    ZenApp.INSTANCE.getAppVersion(),
                    ZenApp.getSdkVersion(),
                    android.provider.Settings.Secure.getString(context.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID));

        }

        public AdConfigParamBuilder(Context context, String appId, String gameVersion, String sdkVersion, String clientId) {
            this.context = context;
            this.appId = appId;
            this.gameVersion = gameVersion;
            this.tortanixVersion = sdkVersion;
            this.clientId = clientId;
        }

        public AdConfigParamBuilder setAdjustId(String adjustId) {
            this.adjustId = adjustId;
            return this;
        }

        public AdConfigParamBuilder setAdvertisingId(String advertisingId) {
            this.advertisingId = advertisingId;
            return this;
        }


        public AdConfigParamBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public AdConfigParamBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }


        /**
         * Copies the partner manager's name-to-version map into a flat JSON object with one
         * property per partner.
         */
        public final JsonObject getPartnerVersions() {
            JsonObject versions = new JsonObject();
            for (Map.Entry<String, String> entry : AdManager.getInstance().getPartnerManager().getPartnerInfo().entrySet())
                versions.addProperty(entry.getKey(), entry.getValue());
            return versions;
        }

        /**
         * Device details and ids go at the top level, while the nested data object holds appId,
         * country, configVersion and channel. channel, adjustId and userId are left out when null.
         * advertisingId and clientId are always written, as JSON null if unset.
         */
        public JsonObject build() {
            JsonObject jsonObject = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("appId", appId);
            data.addProperty("countryCode", DeviceTool.getCountryCode(context));
            data.addProperty("configVersion", AdConstant.AD_CONFIG_VERSION);
            if (channel != null) data.addProperty("channel", channel);

            jsonObject.add("data", data);

            jsonObject.addProperty("gameVersion", gameVersion);
            jsonObject.addProperty("tortanixVersion", tortanixVersion);
            jsonObject.addProperty("platform", "android");
            // The SDK level is sent as a string, for example "33", not as a number.
            jsonObject.addProperty("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.addProperty("deviceModel", Build.DEVICE);
            jsonObject.addProperty("model", Build.MODEL);
            jsonObject.addProperty("deviceMemory", DeviceTool.getMemorySizeInMB());

            jsonObject.addProperty("advertisingId", advertisingId);
            jsonObject.addProperty("clientId", clientId);
            if (adjustId != null) jsonObject.addProperty("adjustId", adjustId);
            if (userId != null) jsonObject.addProperty("userId", userId);

            jsonObject.add("partnerVersions", getPartnerVersions());

            return jsonObject;
        }


    }


}
