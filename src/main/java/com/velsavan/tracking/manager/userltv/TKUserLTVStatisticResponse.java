/*
 * Maps the tracking server's LTV statistic with Gson and moves it between the network, a
 * preferences cache and the debug page. getUserLTVStatisticResponse posts the package name,
 * platform, user id and Adjust id and parses the answer. The cache holds the whole response as
 * JSON text under one key: save writes it, load parses it back, and clear removes it.
 */
package com.velsavan.tracking.manager.userltv;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The tracking server's LTV statistic of a day (get_ltv_statistics): the thresholds of the
 * previous day's ad LTV and the server time they are valid for. Cached in preferences.
 */
public class TKUserLTVStatisticResponse {
    private static final String CACHE = "TKUserLTVStatistic";

    public String err_code;
    public long server_time;
    public List<TKUserLTVRecord> previous_oneday_ad_ltv;

    public Date getDateByServerUnixTime() {
        // server_time is in Unix seconds, and Date wants milliseconds; for example, 86400 becomes
        // 86,400,000 ms.
        return new Date(server_time * 1000);
    }

    public static TKUserLTVStatisticResponse getUserLTVStatisticResponse(Context context, String url) {
        JsonObject request = new JsonObject();
        request.addProperty("packageName", context.getPackageName());
        request.addProperty("platform", "android");
        request.addProperty("userId", ZenRuntimeProperties.getUserId());
        request.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
        String resp = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, request.toString(), url);
        // A null or empty body counts as failure and gives null, so callers must handle null as
        // well as a parsed response.
        if (resp == null || resp.isEmpty()) {
            LogTool.e("tortanix", "Failed to get resp from server: " + url);
            return null;
        }
        // No catch surrounds this call, so a body that is not valid JSON for this class throws to
        // the caller, unlike the cache loader below.
        return new Gson().fromJson(resp, TKUserLTVStatisticResponse.class);
    }

    public static TKUserLTVStatisticResponse loadUserLTVStatisticResponseFromCache(Context context) {
        String cached = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString("resp", null);
        try {
            // A cached string that cannot be parsed gives null instead of an exception, so the
            // caller treats it like an empty cache.
            return cached == null ? null : new Gson().fromJson(cached, TKUserLTVStatisticResponse.class);
        } catch (Exception e) {
            LogTool.e("tortanix", "invalid cached user ltv statistic: " + e.getLocalizedMessage());
            return null;
        }
    }

    public static boolean saveUserLTVStatisticResponseToCache(Context context, TKUserLTVStatisticResponse resp) {
        // commit writes synchronously and returns whether the write succeeded.
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putString("resp", new Gson().toJson(resp)).commit();
    }

    public static boolean clearCache(Context context) {
        // After this, loadUserLTVStatisticResponseFromCache returns null until a new save.
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().remove("resp").commit();
    }

    public List<ListItem> getDebugProperties() {
        List<ListItem> items = new ArrayList<>();
        // String.valueOf makes a missing err_code show as "null" rather than fail.
        items.add(new BasicInfoItem("err_code", String.valueOf(err_code)));
        items.add(new BasicInfoItem("Server date", getDateByServerUnixTime().toString()));
        // The threshold list may be absent from the JSON, in which case only the first two rows
        // are shown.
        if (previous_oneday_ad_ltv != null) {
            for (TKUserLTVRecord record : previous_oneday_ad_ltv) {
                // Each row is labelled by TKSDKEvent.toString (name and version) and shows that
                // event's threshold.
                items.add(new BasicInfoItem(String.valueOf(record.event), String.valueOf(record.revenue_threshold)));
            }
        }
        return items;
    }
}
