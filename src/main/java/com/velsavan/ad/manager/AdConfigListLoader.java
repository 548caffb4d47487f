/*
 * Fetches the admin list of ad configs for the current app on a background executor and passes the
 * parsed list to a listener. loadAdminConfigList builds the request body and posts it to the URL
 * from getListUrl. It then maps the JSON array reply to ConfigInfo objects. Both the result and
 * any error reach the listener on the executor's thread, not the caller's.
 */
package com.velsavan.ad.manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ad.AdManager;
import com.velsavan.core.LogTool;
import com.velsavan.core.network.ZenHTTP;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class AdConfigListLoader {
    public ExecutorService executor;

    public interface OnConfigListLoadedListener {
        void onConfigListLoaded(List<ConfigInfo> list);
        void onError(String message);
    }

    /**
     * One row of the admin list, filled by Gson from matching JSON field names; fields absent from
     * the reply keep their Java defaults, null or 0.
     */
    public class ConfigInfo {
        public String appId;
        public String platform;
        public String channel;
        public String country;
        public int configVersion;
        public int experiment_group_id;
        public String experiment_name;
        public int adgroup_id;
        public String adgroup_name;

        /**
         * Only appId, platform and experiment_group_id are written; the other fields are left out
         * of the returned object.
         */
        public JsonObject toJsonObject() {
            JsonObject jobj = new JsonObject();
            jobj.addProperty("appId", this.appId);
            jobj.addProperty("platform", this.platform);
            jobj.addProperty("experiment_group_id", this.experiment_group_id);
            return jobj;
        }
    }

    /**
     * A null executor is rejected here so that loadAdminConfigList can submit without checking for
     * null.
     */
    public AdConfigListLoader(ExecutorService executor) {
        if (executor == null) {
            throw new RuntimeException("Invalid input parameter.");
        } else {
            this.executor = executor;
        }
    }

    public final String getListUrl() {
        // The path is appended to the config server URL taken from AdManager, which is read again
        // on each call.
        return String.format("%s/api3/admin/list_ad_config", AdManager.getInstance().getAdConfigServerUrl());
    }

    public void loadAdminConfigList(OnConfigListLoadedListener listener) {
        this.executor.submit(new Runnable() {
            public void run() {
                try {
                    JsonObject jobj = new JsonObject();
                    // The request body names the app by its package name, sets the platform to
                    // android and gameVersion to the wildcard "*".
                    jobj.addProperty("appId", AdManager.getInstance().getActivity().getPackageName());
                    jobj.addProperty("platform", "android");
                    jobj.addProperty("gameVersion", "*");

                    JsonElement responseJE = JsonParser.parseString(ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, jobj.toString(), getListUrl(), true));
                    // The reply must be a JSON array; an object or primitive makes getAsJsonArray
                    // throw, which lands in the catch below and reaches onError.
                    JsonArray resultJA = responseJE.getAsJsonArray();

                    Type configListType = new TypeToken<ArrayList<ConfigInfo>>(){}.getType();
                    List<ConfigInfo> configInfoList = new Gson().fromJson(resultJA, configListType);

                    // The listener is optional; when it is null the list is parsed and then
                    // dropped.
                    if (listener != null)
                        listener.onConfigListLoaded(configInfoList);

                } catch (Exception e) {
                    // Failures are logged and reported to the listener's error callback.
                    LogTool.e("tortanix", e.getLocalizedMessage());
                    if (listener != null)
                        listener.onError(e.getLocalizedMessage());
                }
            }
        });
    }
}
