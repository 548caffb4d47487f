package com.velsavan.ad.manager;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.core.LogTool;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the eCPM floors of the ad config's "floors" list, one per adunit. An instance with no
 * revenue and no dynamic floor reports its unit's floor as its eCPM.
 */
public class AdFloorsManager {
    private static final String TAG = "tortanix: AdFloorsManager ->";

    private final Map<String, AdFloorUnit> floorUnits = new HashMap<>();

    public AdFloorsManager(Application application) {
        JsonObject config = AdConfigManager.getInstance().loadAdConfig();
        if (config == null || !config.has("floors") || !config.get("floors").isJsonArray()) {
            return;
        }
        Gson gson = new Gson();
        for (JsonElement element : config.getAsJsonArray("floors")) {
            try {
                AdFloorUnit unit = gson.fromJson(element, AdFloorUnit.class);
                if (unit != null && unit.partner != null && unit.adunit != null) {
                    floorUnits.put(unit.getUniqueKey(), unit);
                }
            } catch (Exception e) {
                LogTool.e(TAG, "skip invalid floor entry: " + element);
            }
        }
        LogTool.i(TAG, "%d floor units loaded.", floorUnits.size());
    }

    /** The floor unit of the instance's adunit, or null when the config gives none. */
    public AdFloorUnit getFloorUnit(AdInstance adInstance) {
        if (adInstance == null || adInstance.adunit == null) {
            return null;
        }
        return floorUnits.get(adInstance.adunit.getUniqueKey());
    }
}
