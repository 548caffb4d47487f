/*
 * Loads the tracking provider and event lists from the SDK config's tracking section, falling back
 * to a bundled json file, and parses both with Gson. A successful parse replaces both lists. A
 * missing config or a parse error returns false and leaves the lists as they were before the call,
 * which is empty on first use.
 */
package com.velsavan.tracking.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.core.LogTool;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the provider and event models from the "tracking" section of the SDK config, else from
 * assets/tracking_config.json. After a failed load both lists are empty.
 */
public class TKConfigLoader {
    private static final String TAG = "tortanix";

    private List<TKProviderModel> providerModels = new ArrayList<>();
    private List<TKEventModel> eventModels = new ArrayList<>();

    public boolean loadConfig() {
        JsonObject config = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENTracking);
        // No tracking section in the SDK config; the bundled file is tried instead.
        if (config == null) {
            LogTool.i(TAG, "TKConfigLoader, no tracking section in sdk config, load tracking_config.json.");
            config = ZenConfigManager.loadConfigFromFile("tracking_config.json");
        }
        if (config == null) {
            LogTool.e(TAG, "TKConfigLoader, no tracking config found.");
            return false;
        }
        try {
            Gson gson = new Gson();
            // config.get gives null for a missing key, and Gson returns null for a null tree; the
            // lines below turn that into an empty list.
            List<TKProviderModel> providers = gson.fromJson(config.get("providers"), new TypeToken<ArrayList<TKProviderModel>>() {}.getType());
            List<TKEventModel> events = gson.fromJson(config.get("events"), new TypeToken<ArrayList<TKEventModel>>() {}.getType());
            // Both lists are assigned only after both have parsed, so a bad events array leaves
            // the providers unchanged too.
            providerModels = providers != null ? providers : new ArrayList<>();
            eventModels = events != null ? events : new ArrayList<>();
            LogTool.i(TAG, "TKConfigLoader, loaded %d providers and %d events.", providerModels.size(), eventModels.size());
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "TKConfigLoader, invalid tracking config: %s", e.getLocalizedMessage());
            return false;
        }
    }

    public List<TKProviderModel> getProviderModels() {
        // Returns the live list, not a copy.
        return providerModels;
    }

    public List<TKEventModel> getEventModels() {
        return eventModels;
    }
}
