/*
 * Tracks a user's accumulated ad revenue for the current day and fires SDK events when that total
 * crosses thresholds supplied by the server. initRecorder loads local LTV state synchronously,
 * then on the manager's executor obtains the threshold statistics, using a cached copy stamped
 * with today's date or else fetching and caching a remote one. updateUserAdRevenue records each
 * increment and compares the day total before and after it against those thresholds. getDebugItems
 * builds rows for a debug screen showing this state and offering cache and reload actions.
 */
package com.velsavan.tracking.manager.userltv;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.util.DateUtil;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.internal.TKNetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TKUAC25Recorder {
    private TKUserLTV userLTV;
    private Context context;
    /**
     * Written by the executor task in initRecorder and read by updateUserAdRevenue and
     * getDebugItems; stays null until a statistic dated today is accepted, and while null no
     * threshold events fire.
     */
    private TKUserLTVStatisticResponse resp;

    public TKUAC25Recorder(Context context) {
        this.context = context;
        this.userLTV = new TKUserLTV(context);
    }

    /**
     * Returns false only when the local LTV load fails; true means the statistic load was
     * scheduled, not that it succeeded.
     */
    public boolean initRecorder() {
        if (!userLTV.load()) {
            LogTool.e("tortanix", "initRecorder failed, userLTV load failed.");
            return false;
        }
        TKManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    LogTool.d("tortanix", "UAC25Recorder init, try to load user ltv statistic from local cache.");
                    TKUserLTVStatisticResponse cachedResp = TKUserLTVStatisticResponse.loadUserLTVStatisticResponseFromCache(context);
                    if (cachedResp != null) {
                        String version = DateUtil.getYMDbyDate(cachedResp.getDateByServerUnixTime());
                        // Dates are compared as year-month-day strings, server time against the
                        // device's current date, so a cache from yesterday is skipped and a remote
                        // fetch follows.
                        if (version.equals(DateUtil.getYMDbyDate(new Date()))) {
                            resp = cachedResp;
                            LogTool.i("tortanix", "Valid cached uesr ltv statistic exists, use cache.");
                            return;
                        }
                    }
                    LogTool.d("tortanix", "UAC25Recorder init, load user ltv statistic from remote. %s", getUserLTVStatisticURL());
                    TKUserLTVStatisticResponse remoteResp = TKUserLTVStatisticResponse.getUserLTVStatisticResponse(context, getUserLTVStatisticURL());
                    if (remoteResp != null) {
                        // Here "ok" is accepted in any letter case.
                        if (remoteResp.err_code != null && remoteResp.err_code.toUpperCase().equals("OK")) {
                            // The reply is cached before its date is checked, so an OK reply for
                            // another day is still saved even though it is not used.
                            if (TKUserLTVStatisticResponse.saveUserLTVStatisticResponseToCache(context, remoteResp)) {
                                LogTool.i("tortanix", "UAC25Recorder, successfully save loaded user ltv statistic map to cache.");
                            }
                            String loadVersion = DateUtil.getYMDbyDate(remoteResp.getDateByServerUnixTime());
                            String currentVersion = DateUtil.getYMDbyDate(new Date());
                            if (!loadVersion.equals(currentVersion)) {
                                LogTool.e("tortanix", "UAC25Recorder init failed, loaded user ltv statistic config of date:%s is not equal to local date:%s", loadVersion, currentVersion);
                            } else {
                                resp = remoteResp;
                                LogTool.d("tortanix", "UAC25Recorder init succeed. User ltv statistic loaded.");
                            }
                            return;
                        }
                    }
                    LogTool.e("tortanix", "UAC25Recorder init failed, can not load valid user ltv statistic.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    private String getUserLTVStatisticURL() {
        return TKNetworkUtils.getBaseUrl() + "get_ltv_statistics";
    }

    public boolean updateUserAdRevenue(double incrRevenue) {
        // Read before recording, so the previous and updated totals bracket exactly this
        // increment.
        double previousRevenue = userLTV.getTodayLTV();
        double updatedRevenue = userLTV.recordAdRevenue(incrRevenue);
        LogTool.d("tortanix", "UAC25Recorder, update user ad revenue with value: %f", incrRevenue);

        // The revenue is already recorded above when no statistics are loaded; only event firing
        // is skipped.
        if (resp == null || resp.previous_oneday_ad_ltv == null) {
            LogTool.d("tortanix", "updateUserAdRevenue skip event trigger because no valid User LTV Statistic Records exist.");
            return true;
        }

        for (TKUserLTVRecord record : resp.previous_oneday_ad_ltv) {
            // Fires once per threshold crossed by this increment: with previous 0.8 and updated
            // 1.3, a 1.0 threshold fires while a 0.5 one does not because it was already passed,
            // and a later update from 1.3 cannot fire 1.0 again. Several thresholds crossed in one
            // update each fire.
            if (previousRevenue < record.revenue_threshold && updatedRevenue >= record.revenue_threshold) {
                TKManager.getInstance().getEventDispatcher().trackSDKEvent(record.event, false);
                LogTool.i("tortanix", "updateUserAdRevenue with sdk event %s sent", record.event.name);
            }
        }
        return true;
    }

    public double getTodayAdRevenue() {
        if (userLTV == null) {
            return 0.0;
        }
        return userLTV.getTodayLTV();
    }

    /**
     * Rows are rebuilt on every call; the cache is read from disk here and again when its button
     * is tapped, so the detail view shows the cache as it is at tap time.
     */
    public List<ListItem> getDebugItems() {
        List<ListItem> items = new ArrayList<>();
        if (userLTV == null) {
            items.add(new BasicInfoItem("UAC 2.5 debug info", "initialization is not successful"));
            return items;
        }
        items.add(new BasicInfoItem("UAC 2.5 debug info", "initialization successful"));
        items.add(new BasicInfoItem("Current Date", (new Date()).toString(), BasicInfoItem.BasicInfoStyle.SubTitle));
        items.add(new SectionItem("User LTV"));
        if (userLTV == null) {
            items.add(new BasicInfoItem("UserLTV not ready", "initialize TKUAC25Recorder first (userId should be set)"));
        } else {
            items.add(new BasicInfoItem("Today accu ad revenue", String.format("%f", userLTV.getTodayLTV())));
            items.add(new ButtonItem("User LTV detail info", "Detail", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZenCommonListActivity.startCommonListActivity(userLTV.getDebugViewItems(), "User LTV debug info", v.getContext());
                }
            }));
        }

        items.add(new SectionItem("User LTV Statistic"));
        if (resp == null) {
            items.add(new BasicInfoItem("User LTV Statistic info not exist.", ""));
        } else {
            items.addAll(resp.getDebugProperties());
        }

        // The cache section and its buttons appear only when a cached statistic can be loaded now.
        final TKUserLTVStatisticResponse cachedResp = TKUserLTVStatisticResponse.loadUserLTVStatisticResponseFromCache(context);
        if (cachedResp != null) {
            items.add(new SectionItem("User LTV Statistic Cache"));
            items.add(new ButtonItem("Cached User LTV Statistic", String.format("Validate date: %s", DateUtil.getYMDbyDate(cachedResp.getDateByServerUnixTime())), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TKUserLTVStatisticResponse cachedResp = TKUserLTVStatisticResponse.loadUserLTVStatisticResponseFromCache(context);
                    if (cachedResp != null) {
                        ZenCommonListActivity.startCommonListActivity(cachedResp.getDebugProperties(), "Cached User LTV Statistic Info", v.getContext());
                    } else {
                        Toast.makeText(v.getContext(), "Failed to load cached user ltv statistic info.", Toast.LENGTH_LONG).show();
                    }
                }
            }));

            // Clearing removes only the file cache; the statistic already held in resp stays in
            // use.
            items.add(new ButtonItem("Clean Cache", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TKUserLTVStatisticResponse.clearCache(v.getContext())) {
                        Toast.makeText(v.getContext(), "Clean user ltv statistic cache succeed.", Toast.LENGTH_LONG).show();
                    }
                }
            }));
        }

        items.add(new SectionItem("Load User LTV Statistic (Manually)"));
        items.add(new ButtonItem("User LTV statistic", "Load", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fetch runs on the executor because it is network I/O; its result is only
                // displayed and is neither cached nor assigned to resp.
                TKManager.getInstance().getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        ZenCommonListActivity.startCommonListActivity(TKUserLTVStatisticResponse.getUserLTVStatisticResponse(v.getContext(), getUserLTVStatisticURL()).getDebugProperties(), "Loaded User LTV Statistic", v.getContext());
                    }
                });
            }
        }));
        return items;
    }
}
