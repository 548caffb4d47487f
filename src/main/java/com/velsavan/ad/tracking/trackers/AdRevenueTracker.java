/*
 * The event is named after the ad type, so "interstitial" gives "interstitial_revenue_paid";
 * setRevenue returns the tracker so calls can be chained.
 */
package com.velsavan.ad.tracking.trackers;

import android.content.Context;

/**
 * The "<adType>_revenue_paid" event of one impression.
 */
public class AdRevenueTracker extends AdTracker {
    public final Context context;

    public AdRevenueTracker(String adType, Context context) {
        super(adType + "_revenue_paid");
        this.context = context;
    }

    public AdRevenueTracker setRevenue(double revenue) {
        addProperty("revenue", revenue);
        return this;
    }
}
