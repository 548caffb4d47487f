/*
 * Debug row for one AdInstanceGroup's dynamic floor price. The title is the group name and slot,
 * and the subtitle is a multi-line status built from the group's DynamicFloorConfig, its ad
 * instances and the stats kept by AdDynamicFloorManager. Tapping opens a dialog that records a
 * simulated load success or failure, or resets the stats, through AdDynamicFloorManager. The row
 * is then rebound so the new status shows.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.ad.manager.AdDynamicFloorManager;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.core.R;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 动态底价调试列表项
 * 用于显示广告单元的动态底价状态和统计信息
 */
public class DynamicFloorListItem extends ListItem {
    public AdInstanceGroup group;

    public DynamicFloorListItem(AdInstanceGroup group) {
        this.group = group;
        // Enabled so the list delivers taps to onItemClick.
        setEnabled(true);
    }

    @Override
    public int getLayout() {
        // The two-line layout from the core module; the title view holds the name and the subtitle
        // view holds the status text.
        return R.layout.listitem_basicinfo_2; // 复用两行布局
    }

    @Override
    public void onItemClick(Context context, View item) {
        // 点击弹出调试操作
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("测试动态底价: " + group.getName());
        
        String message = "模拟加载结果以观察底价变化：\n1. 成功率高 -> 升档/涨价\n2. 成功率低 -> 降档/降价";
        builder.setMessage(message);

        builder.setPositiveButton("模拟成功", (dialog, which) -> {
            // The rebind runs only for an Activity context and after a 100 ms delay posted on the
            // row's view, unlike the failure and reset buttons, which rebind at once.
            AdDynamicFloorManager.recordLoadResult(group, true);
            if (context instanceof Activity) {
                item.postDelayed(() -> updateViewContent(item), 100);
            }
        });

        builder.setNegativeButton("模拟失败", (dialog, which) -> {
            AdDynamicFloorManager.recordLoadResult(group, false);
            updateViewContent(item);
        });

        builder.setNeutralButton("重置统计", (dialog, which) -> {
            // Stats are addressed by ad type, slot and group name, so the reset takes those three
            // values from the group and its placement.
            AdDynamicFloorManager.resetStats(group.getPlacement().getAdType(), group.getPlacement().getSlot(), group.getName());
            updateViewContent(item);
        });

        builder.show();
    }

    @Override
    public void updateViewContent(View item) {
        TextView titleView = item.findViewById(R.id.title);
        TextView subtitleView = item.findViewById(R.id.subtitle);

        titleView.setText(String.format(Locale.US, "%s (%s)", group.getName(), group.getPlacement().getSlot()));

        String statusInfo = buildFloorStatus();
        subtitleView.setText(statusInfo);
    }

    /**
     * 构建动态底价状态信息
     */
    public final String buildFloorStatus() {
        // Without a config, or with the config disabled, only a one-line status is returned and no
        // instance is inspected.
        DynamicFloorConfig config = group.getAdunitGroup().dynamicFloorConfig;
        
        if (config == null || !config.getEnabled()) {
            return "动态底价: 未启用";
        }

        StringBuilder sb = new StringBuilder();
        AdInstance mainInstance = null;
        AdInstance backupInstance = null;

        // Try to access instances safely
        List<AdInstance> instances;
        // The instance list is copied while holding the group's lock, and both loops below walk
        // the copy, so the lock is not held during formatting.
        synchronized (group) {
            instances = new ArrayList<>(group.getAdInstanceList());
        }

        // If several instances match, the last backup and the last non-backup in list order are
        // the ones kept.
        for (AdInstance instance : instances) {
            if (instance.isBackup()) {
                backupInstance = instance;
            } else {
                mainInstance = instance;
            }
        }

        if (mainInstance == null) {
            // Distinguishes a group that holds only a backup from one that holds no instances at
            // all.
            return "动态底价: 已启用 (无主实例)" + (backupInstance != null ? " (仅有backup)" : " (创建失败)");
        }

        sb.append("动态底价: 已启用\n");
        
        // The stats line is left out when the manager returns null for the group.
        AdDynamicFloorManager.FloorStats stats = AdDynamicFloorManager.getFloorStats(group);
        if (stats != null) {
            sb.append(String.format(Locale.US, "统计: 成功%d/失败%d (%.1f%%) | 总%d次\n", 
                stats.getSuccessCount(),
                stats.getFailCount(), 
                stats.getSuccessRate() * 100,
                stats.getTotalLoadCount()));
        }

        String level = mainInstance.adunit.floorLevel != null ? mainInstance.adunit.floorLevel : "未知";
        // A runtime dynamic floor, when present, is shown in place of the adunit's configured
        // eCPM; both are formatted with two decimals, e.g. 1.5 shows as $1.50.
        Float dynamicFloor = mainInstance.getDynamicFloor();
        if (dynamicFloor != null) {
            sb.append(String.format(Locale.US, "档位: %s (P%d) | 动态底价: $%.2f\n", level, mainInstance.adunit.priority, dynamicFloor));
        } else {
            sb.append(String.format(Locale.US, "档位: %s (P%d) | 配置底价: $%.2f\n", level, mainInstance.adunit.priority, mainInstance.adunit.ecpm));
        }

        // Only non-backup instances are counted, and a capable instance counts as pending when its
        // floor update is deferred.
        int syncCapableCount = 0;
        int pendingSyncCount = 0;
        int nonBackupCount = 0;
        for (AdInstance instance : instances) {
            if (instance.isBackup()) {
                continue;
            }
            nonBackupCount++;
            if (instance.supportsFloorPriceUpdate()) {
                syncCapableCount++;
                if (instance.isFloorPriceUpdateDeferred()) {
                    pendingSyncCount++;
                }
            }
        }
        String syncState;
        // Example: three non-backup instances, two of them capable and one deferred, give
        // floor_apply_mixed (2/3). With none deferred the result is floor_sync_dispatched, with
        // both deferred it is floor_apply_on_next_load, and with none capable it is sort_only.
        if (syncCapableCount == 0) {
            syncState = "sort_only";
        } else if (pendingSyncCount == 0) {
            syncState = "floor_sync_dispatched";
        } else if (pendingSyncCount == syncCapableCount) {
            syncState = "floor_apply_on_next_load";
        } else {
            syncState = "floor_apply_mixed";
        }
        sb.append(String.format("同步: %s (%d/%d)\n", syncState, syncCapableCount, nonBackupCount));
        
        // Loaded takes precedence over loading, and a last successful load is reported only when
        // neither is set; the backup status has no last-success case.
        sb.append(String.format("主实例: %s", mainInstance.isLoaded ? "已加载" : (mainInstance.isLoading ? "加载中" : (mainInstance.getLastLoadSuccess() ? "上次成功" : "未加载"))));
        if (backupInstance != null) {
            sb.append(String.format(" | Backup: %s", backupInstance.isLoaded ? "已加载" : (backupInstance.isLoading ? "加载中" : "未加载")));
        }

        return sb.toString();
    }
}
