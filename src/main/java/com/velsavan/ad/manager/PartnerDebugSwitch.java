/*
 * Stores a per-partner on/off switch in SharedPreferences for non-production builds. In production
 * every partner counts as enabled, whatever value is stored.
 */
package com.velsavan.ad.manager;

import android.content.SharedPreferences;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;

public class PartnerDebugSwitch {
    public SharedPreferences preferences;
    public final String keyPrefix = "APB_";
    /**
     * Each switch lives under APB_ followed by the partner name; for example, a partner named foo
     * is stored under APB_foo.
     */
    public final String prefixedKey(String partnerName) {
        return this.keyPrefix + partnerName;
    }

    public PartnerDebugSwitch(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setSwitchState(String partnerName, boolean on) {
        try {
            String key = prefixedKey(partnerName);
            // commit writes synchronously, so the value is stored before this returns; failures
            // are only logged.
            preferences.edit().putBoolean(key, on).commit();
        } catch (Exception e) {
            LogTool.e("tortanix", "AdPartnerDebugSwitch.setSwitchState:" + e.getLocalizedMessage());
        }
    }

    public boolean getSwitchState(String partnerName) {
        String key = prefixedKey(partnerName);
        // A partner that was never switched defaults to enabled.
        return preferences.getBoolean(key, true);
    }

    public boolean isPartnerEnabled(String partnerName) {
        if (AdManager.isProduction())
            return true;
        return getSwitchState(partnerName);
    }

    public void flipPartnerSwitchState(String partnerName) {
        try {
            String key = prefixedKey(partnerName);
            // Reads the current value with the same default of true, so the first flip of an unset
            // partner turns it off.
            preferences.edit().putBoolean(key, !preferences.getBoolean(key, true)).commit();
        } catch (Exception e) {
            LogTool.e("tortanix", "AdPartnerDebugSwitch.flipPartnerSwitchState: " + e.getLocalizedMessage());
        }
    }
}
