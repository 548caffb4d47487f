/*
 * Lazy singleton wrapper over the app's default `SharedPreferences`, holding the flags,
 * timestamps, server address and user id used by the background service. It reads the same
 * preference file that `BackgroundTaskController` writes `lsConfig` into. Every accessor checks
 * for a missing preferences object and then returns a fixed fallback. Setters write with
 * `commit()`, so each write completes before the call returns.
 */
package net.brilano.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class PreferencesUtil {

    private static PreferencesUtil instance = null;
    /**
     * Static and assigned only by the constructor. It is null solely before the first
     * `getInstance` call.
     */
    private static SharedPreferences sharedPreferences = null;

    private PreferencesUtil(Context context){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the first context ever passed is used. Later calls return the same instance and ignore
     * their argument.
     */
    public static PreferencesUtil getInstance(Context context){
        if(instance == null){
            instance = new PreferencesUtil(context);
        }
        return instance;
    }

    public boolean getSpeedChargingState() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("speedCharging", true);
        }
        // Both the stored default and the no-preferences fallback are true for this flag.
        return true;
    }

    public boolean setSpeedChargingState(boolean state) {
        if (sharedPreferences != null) {
            return sharedPreferences.edit().putBoolean("speedCharging", state).commit();
        }
        return false;
    }

    public boolean getPowerConnected() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("powerConnected", false);
        }
        // The stored default here is false, but the no-preferences fallback is true.
        return true;
    }

    public boolean setPowerConnected(boolean state) {
        if (sharedPreferences != null) {
            return sharedPreferences.edit().putBoolean("powerConnected", state).commit();
        }
        return false;
    }

    public long getLastSpeedChargingTime() {
        if (sharedPreferences != null) {
            return sharedPreferences.getLong("lastSpeedChargingTime", 0);
        }
        return 0;
    }

    public long setLastSpeedChargingTime(long time) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("lastSpeedChargingTime", time).commit();
        }
        // The value written is not echoed back; this always returns 0.
        return 0;
    }

    public long getLastProloadAdTime() {
        if (sharedPreferences != null) {
            return sharedPreferences.getLong("lastPreloadAdTime", 0);
        }
        return 0;
    }

    public long setLastProloadAdTime(long time) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("lastPreloadAdTime", time).commit();
        }
        return 0;
    }

    public boolean getLockScreenEnabled() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("lockScreenEnabled", false);
        }
        return false;
    }

    public void setLockScreenEnabled(boolean state) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("lockScreenEnabled", state).commit();
        }
    }

    public boolean getClientSettingNotifyEnabled() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("clientSettingNotifyEnabled", false);
        }
        return false;
    }

    public void setClientSettingNotifyEnabled(boolean state) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("clientSettingNotifyEnabled", state).commit();
        }
    }

    /**
     * Reads the same `lsConfig` key as `BackgroundTaskController.LS_CONFIG`. Returns true only
     * when that value parses as a JSON object whose boolean `result` is true. A JSON array,
     * missing key or non-boolean value yields false.
     */
    public boolean isLockScreenConfigValid() {
        if (sharedPreferences != null) {
            String config = sharedPreferences.getString("lsConfig", null);
            if (config == null) {
                return false;
            }
            try {
                JSONObject lsConfig = new JSONObject(config);
                return lsConfig.getBoolean("result");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public String getServer() {
        if (sharedPreferences != null) {
            // Returns "" when unset. `BackgroundTaskController.loadServerConfig` relies on this:
            // building a URL from "" fails inside its try block.
            return sharedPreferences.getString("background.service.server", "");
        }
        return "";
    }

    public void setServer(String server) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("background.service.server",server).commit();
        }
    }

    public String getUserId() {
        if (sharedPreferences != null) {
            return sharedPreferences.getString("background.service.userid", "");
        }
        return "";
    }

    public void setUserId(String userId) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("background.service.userid",userId).commit();
        }
    }

}
