/*
 * Decides whether the running device should be treated as flagged for an ad partner. One shared
 * instance holds an enabled switch. loadPreferences reads the switch from SharedPreferences,
 * defaulting to true, and setEnabled writes it back. loadPreferences must run before setEnabled,
 * because setEnabled writes through the prefs that loadPreferences stored. isBadDeviceFor consults
 * the switch only outside production, then sends one partner name to isBadDevice, which compares
 * Build.DEVICE against hard-coded lists chosen by SDK level.
 */
package com.velsavan.ad.manager;

import android.content.SharedPreferences;
import android.os.Build;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Checks whether the current device is on a list of flagged devices for a given ad partner.
 * The check can be switched off through saved preferences outside production.
 */
public class BadDeviceManager {
    public final static BadDeviceManager instance = new BadDeviceManager();

    public Map<String, Boolean> enabledStates = new HashMap<>();
    public SharedPreferences prefs;
    public final String enabledKey = "baddevice.manager.enabled";
    public boolean enabled = true;

    public static BadDeviceManager getInstance() {
        return instance;
    }

    public BadDeviceManager() {
    }

    public void loadPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
        this.enabled = prefs.getBoolean(enabledKey, true);
    }

    /**
     * Matches the current device against the flagged device lists for its OS version.
     *
     * @return true if the current device is flagged
     */
    public final boolean isBadDevice() {
        // The first list applies to API 26, 27 and 28, and the second only to 26 and 27. A device
        // found only in the second list is therefore not flagged on API 28.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.P
        ) {

            String[] devices = {"j3y17lte", "j3popeltemtr", "on5xelte", "j5y17lte", "j7velte", "j7xelte",
                    "j7y17lte", "on7xelte", "j7topeltevzw", "j7topeltespr", "jackpotlte", "jackpotltecan",
                    "a10", "gtaxlwifi", "gta2xlwifi", "gta3xlwifi",
                    "gt58wifi", "gt510wifi",
                    "dreamlte", "dreamqltechn", "dreamqltecan", "dreamqltesq", "dream2lte", "dream2qltesq",
                    "SCV36", "starqltesq", "starlte", "star2qltesq", "SC-02K",
                    "SCV40", "crosshatch", "SH-01L",
                    "MZW", "cedric", "j4lte", "j5xnlte", "HWMRD-M1", "gtelwifiue",
                    "j6primelte", "j4primelte",
                    "lavender", "j6lte",
                    "SO-01H",
            };
            // The lookup uses String.equals, so a device name must match exactly, including case.
            if (new HashSet<>(Arrays.asList(devices)).contains(Build.DEVICE)) return true;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            String[] devices = new String[]{"gts210vewifi", "gts28vewifi", "F5121", "HS8937QC", "E6653",
                    "h1", "heroqlteatt", "E5823", "HWFIG-H", "HS8937QCs", "hero2lte", "herolte",
                    "P00C_2", "kinzie", "F8331", "gts210veltecan",
                    "hero2qltetmo", "F5122", "zeroflte",};
            if (new HashSet<>(Arrays.asList(devices)).contains(Build.DEVICE)) return true;
        }

        return false;

    }

    public void setEnabled(boolean b) {
        this.enabled = b;
        // commit() stores the value synchronously, so the new setting is in place for the next
        // loadPreferences, including after a restart.
        prefs.edit().putBoolean(enabledKey, b).commit();
        LogTool.e("tortanixBadDeviceManager ->", "setEnabled: " + b);
    }


    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBadDeviceFor(String partner) {
        // In production the saved switch is ignored. Outside production, a false switch returns
        // false for every partner before any device check.
        if (!AdManager.isProduction())
            if (!enabled)
                return false;

        // Only this partner name reaches the device lists. The second named partner, unknown names
        // and null all return false.
        if ("admob".equals(partner)) {
            return isBadDevice();
        } else if ("vungle".equals(partner)) {
            return false;
        }

        return false;
    }


}
