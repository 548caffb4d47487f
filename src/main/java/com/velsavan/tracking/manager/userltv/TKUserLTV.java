/*
 * Keeps the running sum of ad revenue for the current local day in private preferences, together
 * with the day it belongs to. load must run first for totals to be read and written; before that,
 * preferences is null and recordAdRevenue only updates the fields in memory.
 */
package com.velsavan.tracking.manager.userltv;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's ad revenue of the current local day, kept in preferences; a new day starts from 0.
 */
public class TKUserLTV {
    private static final String PREFS = "TKUserLTV";
    private final Context context;
    private SharedPreferences preferences;
    private String date = "";
    private double todayLTV;

    public TKUserLTV(Context context) {
        this.context = context;
    }

    public synchronized boolean load() {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        date = preferences.getString("date", "");
        // Preferences cannot store a double, so the total is kept as its raw long bits; when
        // nothing is stored, the bits are 0 and decode to 0.0.
        todayLTV = Double.longBitsToDouble(preferences.getLong("ltv", 0));
        return true;
    }

    public synchronized double getTodayLTV() {
        // A total saved on an earlier day reads as 0, so the day rolls over on read without
        // rewriting preferences.
        return date.equals(today()) ? todayLTV : 0.0;
    }

    /**
     * Adds revenue to today's total and returns the new total.
     */
    public synchronized double recordAdRevenue(double revenue) {
        // Example: stored date yesterday with 3.5, revenue 0.2; getTodayLTV gives 0, so the total
        // becomes 0.2 and the date becomes today.
        todayLTV = getTodayLTV() + revenue;
        date = today();
        if (preferences != null) {
            preferences.edit().putString("date", date).putLong("ltv", Double.doubleToLongBits(todayLTV)).apply();
        }
        return todayLTV;
    }

    private static String today() {
        return DateUtil.getYMDbyDate(new Date());
    }

    public synchronized List<ListItem> getDebugViewItems() {
        List<ListItem> items = new ArrayList<>();
        // This shows the stored date as it is, which may be a past day while Today LTV already
        // reads 0.
        items.add(new BasicInfoItem("Date", date));
        items.add(new BasicInfoItem("Today LTV", String.valueOf(getTodayLTV())));
        return items;
    }
}
