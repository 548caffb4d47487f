package com.velsavan.ad.manager;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.message.ConfigDidInitMessage;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.core.LogTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the eCPM floors of the applied ad config's "floors" list, one per adunit. An instance with
 * no revenue and no dynamic floor reports its unit's floor as its eCPM.
 */
public class AdFloorsManager {
    private static final String TAG = "tortanix: AdFloorsManager ->";

    private final Map<String, AdFloorUnit> floorUnits = new ConcurrentHashMap<>();

    public AdFloorsManager(Application application) {
        // ConfigDidInitMessage is sticky: the config applied before this manager existed comes at once.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true)
    public void onConfigDidInit(ConfigDidInitMessage message) {
        JsonObject config = message.getConfig();
        floorUnits.clear();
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
