package com.velsavan.ad.tracking.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Sums ad revenue per ad type over the period its validator allows (the default recorder: one UTC
 * day), kept in preferences so that it survives restarts.
 */
public class AdRevenueTimeRecorder {
    private static final String PREFERENCES = "zad_revenue_recorder";

    private final SharedPreferences preferences;
    private final String name;
    private final RecorderValidator validator;

    public AdRevenueTimeRecorder(Context context, String name, RecorderValidator validator) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.name = name;
        this.validator = validator;
    }

    public static class Recorders {
        private static AdRevenueTimeRecorder dailyRecorder;

        public static synchronized AdRevenueTimeRecorder getDefaultDialyRecorder(Context context) {
            if (dailyRecorder == null) {
                dailyRecorder = new AdRevenueTimeRecorder(context, "daily", new DailyValidator());
            }
            return dailyRecorder;
        }
    }

    public synchronized void recordRevenueForType(double revenue, String adType) {
        JsonObject recordSet = currentRecordSet();
        recordSet.addProperty(adType, getRevenue(recordSet, adType) + revenue);
        preferences.edit().putString(name, recordSet.toString()).apply();
    }

    public synchronized double getDailyRevenueForType(String adType) {
        return getRevenue(currentRecordSet(), adType);
    }

    /** The stored record set, or a new one when none is stored or the stored one has expired. */
    private JsonObject currentRecordSet() {
        try {
            String stored = preferences.getString(name, null);
            if (stored != null) {
                JsonObject recordSet = JsonParser.parseString(stored).getAsJsonObject();
                if (validator.checkRecordSetSignatureValid(recordSet)) {
                    return recordSet;
                }
            }
        } catch (Exception ignored) {
            // an unreadable record set is replaced
        }
        return validator.createNewRecordSetWithSignature();
    }

    private static double getRevenue(JsonObject recordSet, String adType) {
        return recordSet.has(adType) ? recordSet.get(adType).getAsDouble() : 0;
    }
}
