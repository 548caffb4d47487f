// Stand-in for the ByteBrew analytics SDK (not served by the registry). After initialisation it
// keeps custom data and custom events for a run or a test to read (getCustomData, getCustomEvents);
// calls before it, or after StopTracking, are dropped. No ByteBrew server, so no remote configs.
package com.bytebrew.bytebrewlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ByteBrew {
    private static final String TAG = "ByteBrew";
    private static boolean tracking;
    private static String userId;
    private static final Map<String, Object> customData = new LinkedHashMap<>();
    private static final List<CustomEvent> customEvents = new ArrayList<>();

    public static class CustomEvent {
        public final String name;
        public final String properties;

        CustomEvent(String name, String properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return properties == null ? name : name + " " + properties;
        }
    }

    public static synchronized void InitializeByteBrew(String gameId, String gameKey, String engine, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bytebrew", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        tracking = true;
        Log.i(TAG, "initialized game " + gameId + " (" + engine + "), user " + userId);
    }

    public static boolean HasRemoteConfigsBeenSet() {
        return false;
    }

    /**
     * The listener always gets false, from a main-looper post with no fetch; the SDK reports true
     * once configs arrive.
     */
    public static void LoadRemoteConfigs(RemoteConfigListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.RetrievedConfigs(HasRemoteConfigsBeenSet()));
    }

    /**
     * Always gives the default here; the SDK returns the loaded config value for a known key.
     */
    public static String RetrieveRemoteConfigValue(String key, String defaultValue) {
        return defaultValue;
    }

    public static void SetCustomData(String key, String value) {
        putCustomData(key, value);
    }

    public static void SetCustomData(String key, int value) {
        putCustomData(key, value);
    }

    public static void SetCustomData(String key, double value) {
        putCustomData(key, value);
    }

    public static void SetCustomData(String key, boolean value) {
        putCustomData(key, value);
    }

    public static void NewCustomEvent(String eventName) {
        addEvent(new CustomEvent(eventName, null));
    }

    public static void NewCustomEvent(String eventName, String properties) {
        addEvent(new CustomEvent(eventName, properties));
    }

    public static synchronized String GetUserID() {
        return userId;
    }

    public static synchronized void StopTracking(Context context) {
        tracking = false;
    }

    // ---- stand-in only: test hooks ----

    public static synchronized Map<String, Object> getCustomData() {
        return new LinkedHashMap<>(customData);
    }

    public static synchronized List<CustomEvent> getCustomEvents() {
        return new ArrayList<>(customEvents);
    }

    private static synchronized void putCustomData(String key, Object value) {
        if (!tracking) {
            Log.w(TAG, "not tracking, custom data dropped: " + key);
            return;
        }
        customData.put(key, value);
    }

    private static synchronized void addEvent(CustomEvent event) {
        if (!tracking) {
            Log.w(TAG, "not tracking, event dropped: " + event);
            return;
        }
        customEvents.add(event);
        Log.i(TAG, "event " + event);
    }
}
