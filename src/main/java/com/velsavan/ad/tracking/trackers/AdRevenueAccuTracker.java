package com.velsavan.ad.tracking.trackers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accumulates small revenues (banner impressions) and sends its event only once the sum reaches
 * the threshold, with the sum as "revenue". The pending sum is kept in preferences.
 */
public class AdRevenueAccuTracker extends AdTracker {
    private static final String PREFERENCES = "zad_revenue_accumulator";

    public final double threshold;
    public final SharedPreferences preferences;
    public double revenue = 0;

    public AdRevenueAccuTracker(double threshold, String eventName, Context context) {
        super(eventName);
        this.threshold = threshold;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public AdRevenueAccuTracker addRevenue(double revenue) {
        this.revenue += revenue;
        return this;
    }

    @Override
    public void send() {
        synchronized (AdRevenueAccuTracker.class) {
            double accumulated = Double.longBitsToDouble(preferences.getLong(eventName, Double.doubleToLongBits(0))) + revenue;
            if (accumulated < threshold) {
                preferences.edit().putLong(eventName, Double.doubleToLongBits(accumulated)).apply();
                return;
            }
            preferences.edit().remove(eventName).apply();
            addProperty("revenue", accumulated);
        }
        super.send();
    }
}
