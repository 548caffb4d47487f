/*
 * Debug detail screen for one eCPM floor group, whose key arrives in the fragment arguments. Once
 * the view exists it asks AdEcpmFloorManager for a debug snapshot, keeps the latest one in the
 * snapshot field, and rebuilds every list row from it. It then re-polls every second until the
 * view is destroyed. buildItems stacks the strategy, per-partner stats, waterfall, action-button
 * and instance sections, or a single error section when the group is missing. The buttons call the
 * manager's debug entry points and then redraw from the snapshot already held.
 */
package com.velsavan.ad.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.model.bo.AdEcpmFloorState;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitEcpmHelper;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.ad.model.po.EcpmMultiplierConfig;
import com.velsavan.ad.ui.listviewadapter.AdunitInfoItem;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * eCPM 分组详情页
 *
 * 展示单个 AdInstanceGroup 的瀑布状态、各 Partner 平均 eCPM、
 * 动态底价、实例列表，并提供各项操作按钮。
 */
public class ZenAdEcpmFloorGroupDetailFragment extends Fragment {

    /**
     * Bundle key read in onCreate. Callers must put the group key under it, or the screen shows
     * only the error section.
     */
    public static final String ARG_GROUP_KEY = "groupKey";

    /**
     * Stays null when no arguments were passed. getGroupEntry then returns null, and buildItems
     * renders the "groupKey 未传入" error row.
     */
    public String groupKey;

    /**
     * Null before onViewCreated and after onDestroyView. Async callbacks check it to detect a
     * torn-down view.
     */
    public ListView listView;
    public ZenListViewAdapter listAdapter;
    /**
     * Holds the self-reposting poll task so that stopAutoRefresh can cancel exactly that instance.
     */
    public Runnable refreshTask;
    /**
     * Bound to the main looper, so the poll task and its re-posts run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 当前观察快照，刷新时替换 */
    public AdEcpmFloorManager.DebugFloorSnapshot snapshot;

    /**
     * Looks up this fragment's group in the current snapshot by groupKey. It returns null before
     * the first snapshot arrives and when the snapshot has no such key.
     */
    @Nullable
    public final AdEcpmFloorManager.DebugGroupSnapshot getGroupEntry() {
        if (groupKey == null || snapshot == null) return null;
        return snapshot.groups.get(groupKey);
    }

    /**
     * Unwraps the state from the group entry, passing a null entry through as null.
     */
    @Nullable
    public final AdEcpmFloorState getGroupState() {
        AdEcpmFloorManager.DebugGroupSnapshot entry = getGroupEntry();
        return entry != null ? entry.state : null;
    }

    /**
     * Rebuilds every row from the held snapshot. The first call creates the adapter; later calls
     * swap items into the same adapter so the list does not jump to the top.
     */
    public final void refreshListView() {
        if (listView == null || getContext() == null) return;
        List<ListItem> items = buildItems();
        if (listAdapter == null) {
            listAdapter = new ZenListViewAdapter(items, getContext());
            listView.setAdapter(listAdapter);
        } else {
            // Captures the first visible row and its pixel offset below the top padding. For
            // example, if row 12 is scrolled 30px past the padding, oldTop is -30, and row 12 is
            // restored at -30 afterwards.
            int oldFirst = listView.getFirstVisiblePosition();
            int oldTop = 0;
            View firstVisible = listView.getChildAt(0);
            if (firstVisible != null) {
                oldTop = firstVisible.getTop() - listView.getPaddingTop();
            }
            listAdapter.updateItems(items);
            listAdapter.notifyDataSetChanged();
            int finalOldTop = oldTop;
            // The restore is posted so it runs after the list re-lays out the new data. The null
            // check covers the view being destroyed before the post runs.
            listView.post(() -> {
                if (listView != null) {
                    listView.setSelectionFromTop(oldFirst, finalOldTop);
                }
            });
        }
    }

    /**
     * Asynchronous fetch. The result is dropped if the fragment was detached or its view destroyed
     * while waiting, so no rows are built into a dead list.
     */
    public final void requestSnapshot() {
        AdEcpmFloorManager.getInstance().requestDebugSnapshot(snap -> {
            if (!isAdded() || listView == null) return;
            snapshot = snap;
            refreshListView();
        });
    }

    /**
     * Schedules a poll every 1000ms. Each run fetches a snapshot and re-posts itself, so the loop
     * continues until stopAutoRefresh removes the pending callback.
     */
    public final void startAutoRefresh() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                requestSnapshot();
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(refreshTask, 1000);
    }

    /**
     * Removes the pending tick and clears the reference, so a second call does nothing.
     */
    public final void stopAutoRefresh() {
        if (refreshTask != null) {
            mainHandler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupKey = args.getString(ARG_GROUP_KEY);
        }
    }

    /**
     * Inflates the detail layout and pads its root by the system-bar and display-cutout insets, so
     * rows are not drawn under them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_zen_ad_ecpm_floor_group_detail, container, false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returns the insets unconsumed, so child views still receive them.
            return windowInsets;
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops polling before the view references are cleared. A snapshot callback already in
        // flight then sees listView == null and returns.
        stopAutoRefresh();
        listView = null;
        listAdapter = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.ad_ecpm_floor_group_detail_list);
        // Fetches right away so the first content does not wait for the first one-second tick.
        requestSnapshot();
        startAutoRefresh();
    }

    // ── 统计数据展示 ──

    public final List<ListItem> buildStatsItems(AdEcpmFloorState state, AdInstanceGroup instanceGroup) {
        // Builds one row per partner from the state's stats map, or a single placeholder row when
        // no eCPM has been collected yet.
        List<ListItem> items = new ArrayList<>();
        Map<String, Map<String, Object>> stats = state.safeStatsSnapshot();

        if (stats.isEmpty()) {
            items.add(new BasicInfoItem("暂无数据", "等待 eCPM 采集"));
            return items;
        }

        AdunitGroup group = instanceGroup.getAdunitGroup();
        DynamicFloorConfig config = group != null ? group.dynamicFloorConfig : null;
        EcpmMultiplierConfig multiplierConfig = config != null ? config.ecpmMultiplierConfig : null;
        // The window size is only the denominator of the count column. It is 0 when the group has
        // no multiplier config, giving text such as "3/0".
        int windowSize = multiplierConfig != null ? multiplierConfig.ecpmWindowSize : 0;

        // TreeMap 按 key 排序
        TreeMap<String, Map<String, Object>> sorted = new TreeMap<>(stats);
        // TreeMap orders partners by natural String order, so rows keep a stable order across
        // refreshes. For example, avg 2.5, sum 7.5, count 3 and window 20 give "avg $2.50 | sum
        // $7.50 | 3/20 条记录".
        for (Map.Entry<String, Map<String, Object>> entry : sorted.entrySet()) {
            String partner = entry.getKey();
            Map<String, Object> stat = entry.getValue();
            // The values are read through Number, so Integer, Long or Double values in the stat
            // map all convert.
            double avg = ((Number) stat.get("avg")).doubleValue();
            double sum = ((Number) stat.get("sum")).doubleValue();
            int count = ((Number) stat.get("count")).intValue();

            String value = String.format(Locale.US, "avg $%.2f | sum $%.2f | %d/%d 条记录",
                    avg, sum, count, windowSize);

            items.add(new BasicInfoItem(partner, value, BasicInfoItem.BasicInfoStyle.SubTitle));
        }
        return items;
    }

    // ── 工具方法 ──

    /** 收集当前瀑布参与的 adunit 列表（不含 backup），按 priority 降序 */
    public final List<Adunit> collectActiveAdunits(AdInstanceGroup instanceGroup) {
        // Returns the non-backup adunits of the group, or an empty list when the group or its
        // adunits are null.
        List<Adunit> active = new ArrayList<>();
        AdunitGroup group = instanceGroup.getAdunitGroup();
        if (group == null || group.adunits == null) return active;
        for (Adunit adunit : group.adunits) {
            if (!AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) {
                active.add(adunit);
            }
        }
        // Sorts priority descending: priorities 1, 3, 2 become 3, 2, 1. List.sort is stable, so
        // equal priorities keep their configured order.
        active.sort((a, b) -> Integer.compare(b.priority, a.priority));
        return active;
    }

    // ── 数据构建 ──

    public final List<ListItem> buildItems() {
        // Top-level row builder called by refreshListView. The section order here is the on-screen
        // order.
        List<ListItem> items = new ArrayList<>();

        AdEcpmFloorManager.DebugGroupSnapshot entry = getGroupEntry();
        AdEcpmFloorState state = getGroupState();
        // All three are needed by the section builders below. Without this guard,
        // buildStrategyItems would dereference a null instance group.
        if (entry == null || state == null || state.adInstanceGroup == null) {
            items.add(new SectionItem("错误"));
            items.add(new BasicInfoItem("未找到 eCPM 底价状态",
                    groupKey != null ? "groupKey=" + groupKey : "groupKey 未传入"));
            return items;
        }

        AdInstanceGroup instanceGroup = state.adInstanceGroup;

        // ====== 策略概览 ======
        items.add(new SectionItem("策略概览"));
        items.addAll(buildStrategyItems(state, instanceGroup));

        // ====== 各 Partner 平均 eCPM ======
        items.add(new SectionItem("各 Partner 平均 eCPM"));
        items.addAll(buildStatsItems(state, instanceGroup));

        // ====== 瀑布状态 ======
        items.add(new SectionItem("瀑布状态"));
        items.addAll(buildWaterfallItems(state, instanceGroup, entry));

        // ====== 手动操作 ======
        items.add(new SectionItem("手动操作"));
        items.addAll(buildActionItems(instanceGroup));

        // ====== 实例详情 ======
        items.add(new SectionItem("实例详情"));
        items.addAll(buildInstanceItems(state, entry));

        return items;
    }

    // ── 策略概览 ──

    public final List<ListItem> buildStrategyItems(AdEcpmFloorState state, AdInstanceGroup instanceGroup) {
        // Shows the config values, the record progress toward a recalculation interval, the round
        // status, and a one-line picture of the waterfall.
        List<ListItem> items = new ArrayList<>();
        AdunitGroup group = instanceGroup.getAdunitGroup();
        DynamicFloorConfig config = group != null ? group.dynamicFloorConfig : null;
        EcpmMultiplierConfig multiplierConfig = config != null ? config.ecpmMultiplierConfig : null;

        items.add(new BasicInfoItem("策略", "ecpmMultiplier"));
        if (config != null) {
            items.add(new BasicInfoItem("checkInterval", String.valueOf(config.checkInterval)));
        }
        if (multiplierConfig != null) {
            items.add(new BasicInfoItem("ecpmWindowSize",
                    String.valueOf(multiplierConfig.ecpmWindowSize)));
            items.add(new BasicInfoItem("defaultEcpm",
                    String.format(Locale.US, "$%.2f", multiplierConfig.defaultEcpm)));
        }

        if (config != null) {
            // Shown as records collected over checkInterval, e.g. "4 / 10".
            items.add(new BasicInfoItem("eCPM 记录次数",
                    String.format(Locale.US, "%d / %d",
                            state.ecpmRecordCount,
                            config.checkInterval)));
        }

        String roundText;
        // Three cases: a running waterfall shows its current round; an idle state shows the last
        // completed round if one exists; otherwise it reports that no full cycle has happened.
        if (state.isWaterfallInProgress) {
            roundText = String.format(Locale.US, "round %d（进行中）", state.currentRound);
        } else if (state.lastCompletedRound > 0) {
            roundText = String.format(Locale.US, "空闲（上一周期到 round %d）", state.lastCompletedRound);
        } else {
            roundText = "空闲（尚未经历完整周期）";
        }
        items.add(new BasicInfoItem("当前轮次", roundText));

        // 瀑布层级（每层展示系数列表）
        StringBuilder waterfall = new StringBuilder();
        // Joins the layers in descending priority. Multipliers [1.5,1] then [0.5] render as
        // "[1.5,1] → [0.5] → backup".
        for (Adunit a : collectActiveAdunits(instanceGroup)) {
            if (waterfall.length() > 0) waterfall.append(" → ");
            waterfall.append("[").append(describeMultipliers(a)).append("]");
        }
        // The backup tail is appended whether or not the group actually contains a backup adunit.
        waterfall.append(" → backup");
        items.add(new BasicInfoItem("瀑布层级(multipliers)", waterfall.toString()));

        return items;
    }

    // ── 瀑布状态 ──

    public final List<ListItem> buildWaterfallItems(AdEcpmFloorState state,
                                                    AdInstanceGroup instanceGroup,
                                                    AdEcpmFloorManager.DebugGroupSnapshot entry) {
        // One status row, then one row per active layer with its floor and the source it was
        // derived from, then the backup row when one exists.
        List<ListItem> items = new ArrayList<>();

        String status = state.isWaterfallInProgress ? "进行中" : "空闲";
        // ARGB colours: orange while the waterfall runs, green when idle.
        int priorityColor = state.isWaterfallInProgress ? 0xFFFF9500 : 0xFF34C759;
        items.add(new AdunitInfoItem("瀑布状态", status,
                BasicInfoItem.BasicInfoStyle.ListColumn, priorityColor, null));
        items.add(new BasicInfoItem("当前 Priority",
                String.valueOf(state.currentWaterfallPriority)));
        items.add(new BasicInfoItem("Backup Finale Pending",
                state.isBackupFinalePending ? "YES" : "NO"));

        // 每层显示 floor、multiplier 公式及 fallback 来源
        for (Adunit adunit : collectActiveAdunits(instanceGroup)) {
            // A layer is marked current only while a waterfall is running and its priority equals
            // the state's current priority.
            boolean isCurrent = adunit.priority == state.currentWaterfallPriority
                    && state.isWaterfallInProgress;
            String prefix = isCurrent ? "▶" : "  ";
            String mulLabel = "[" + describeMultipliers(adunit) + "]";

            AdEcpmFloorManager.DebugInstanceSnapshot inst = findRecord(entry, adunit);
            // Without an instance record, every source field falls back to a default. The tier
            // becomes "zero", which no case matches, so the row shows "(no source)".
            Float dynamicFloor = inst != null ? inst.dynamicFloor : null;
            double srcValue = inst != null ? inst.lastFloorSourceValue : 0.0;
            double srcMultiplier = inst != null ? inst.lastFloorMultiplier : 0.0;
            int srcRound = inst != null ? inst.lastFloorRound : 0;
            String tier = inst != null ? inst.lastFloorFallbackTier : null;
            if (tier == null) tier = "zero";

            String sourceLine;
            switch (tier) {
                case "adunit_ecpm":
                    sourceLine = String.format(Locale.US, "adunit.ecpm=$%.2f", srcValue);
                    break;
                case "avg":
                    sourceLine = String.format(Locale.US, "avg(at floor)=$%.2f", srcValue);
                    break;
                case "country":
                    String country = AdEcpmFloorManager.getInstance()
                            .debugGetDeviceCountryCode();
                    sourceLine = String.format(Locale.US, "country[%s](at floor)=$%.2f",
                            country != null ? country : "?", srcValue);
                    break;
                case "country_default":
                    sourceLine = String.format(Locale.US,
                            "country[default](at floor)=$%.2f", srcValue);
                    break;
                case "config_default":
                    sourceLine = String.format(Locale.US, "config.default=$%.2f", srcValue);
                    break;
                default:
                    sourceLine = "(no source)";
                    break;
            }

            StringBuilder value = new StringBuilder();
            // A missing or negative dynamic floor is treated as cold start, and the adunit's
            // static ecpm is shown instead.
            if (dynamicFloor != null && dynamicFloor >= 0) {
                value.append(String.format(Locale.US, "floor=$%.2f", (double) dynamicFloor));
            } else {
                value.append(String.format(Locale.US, "ecpm=$%.2f (cold start)", adunit.ecpm));
            }
            // Example: tier "avg", source 4.0, multiplier 0.5, round 2 give "round 2: avg(at
            // floor)=$4.00 × mul=0.5". A multiplier of 0 or less prints "n/a".
            value.append(String.format(Locale.US, "\nround %d: %s × mul=%s",
                    srcRound, sourceLine,
                    srcMultiplier > 0 ? formatMultiplier(srcMultiplier) : "n/a"));
            value.append(String.format(Locale.US, "\npartner=%s  tier=%s",
                    adunit.partner != null ? adunit.partner : "?", tier));

            String title = String.format(Locale.US, "%s P%d  %s",
                    prefix, adunit.priority, mulLabel);
            ListItem item;
            if (isCurrent) {
                item = new AdunitInfoItem(title, value.toString(),
                        BasicInfoItem.BasicInfoStyle.SubTitle,
                        0xFFFF9500, 0xFFFFF7E0);
            } else {
                item = new BasicInfoItem(title, value.toString(),
                        BasicInfoItem.BasicInfoStyle.SubTitle);
            }
            items.add(item);
        }

        Adunit backup = findBackupAdunit(instanceGroup);
        if (backup != null) {
            // The backup is treated as priority 0, so it gets the marker when a running waterfall
            // has reached priority 0. Its floor text is fixed at $0.00.
            String prefix = state.isWaterfallInProgress
                    && state.currentWaterfallPriority == 0 ? "▶" : "  ";
            String title = String.format(Locale.US, "%s P0  backup", prefix);
            AdunitInfoItem item = new AdunitInfoItem(title, "floor=$0.00 (无底价)",
                    BasicInfoItem.BasicInfoStyle.SubTitle,
                    0xFF007AFF, null);
            items.add(item);
        }

        return items;
    }

    /**
     * Returns the first backup adunit in configuration order, or null.
     */
    public final Adunit findBackupAdunit(AdInstanceGroup instanceGroup) {
        AdunitGroup group = instanceGroup.getAdunitGroup();
        if (group == null || group.adunits == null) return null;
        for (Adunit a : group.adunits) {
            if (AdunitEcpmHelper.isEcpmBackupAdunit(a)) return a;
        }
        return null;
    }

    public final AdEcpmFloorManager.DebugInstanceSnapshot findRecord(
            AdEcpmFloorManager.DebugGroupSnapshot entry, Adunit adunit) {
        // Matches by reference identity, so a record is found only when the snapshot holds the
        // same Adunit objects as the group's list.
        for (AdEcpmFloorManager.DebugInstanceSnapshot inst : entry.instances) {
            if (inst.adunit == adunit) return inst;
        }
        return null;
    }

    // ── 操作按钮 ──

    public final List<ListItem> buildActionItems(AdInstanceGroup instanceGroup) {
        // Each button calls a debug method on the manager for this group.
        List<ListItem> items = new ArrayList<>();

        items.add(new ButtonItem("📊 模拟记录 eCPM", "输入", v -> {
            if (getContext() == null) return;
            showManualRecordDialog(instanceGroup);
        }));

        items.add(new ButtonItem("🔄 强制重算 Floor", "执行", v -> {
            // The recalculation is queued, and the refresh right after rebuilds from the snapshot
            // already held. The new floor appears on a later poll tick.
            AdEcpmFloorManager.getInstance().debugForceRecalculateForGroup(instanceGroup);
            showToast("已提交重算（ad_queue 异步执行）");
            refreshListView();
        }));

        items.add(new ButtonItem("🗑 清除 eCPM 历史", "清除", v -> {
            if (getContext() == null) return;
            new AlertDialog.Builder(getContext())
                    .setTitle("确认清除")
                    .setMessage("将清除所有 eCPM 历史数据和持久化，不可恢复")
                    .setPositiveButton("清除", (dialog, which) -> {
                        // The confirm dialog can outlive the fragment, so the click is ignored
                        // once the fragment is detached.
                        if (!isAdded()) return;
                        AdEcpmFloorManager.getInstance().debugClearHistoryForGroup(instanceGroup);
                        showToast("已清除，下次加载将使用冷启动默认值");
                        refreshListView();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }));

        return items;
    }

    /**
     * Builds a two-field dialog, an eCPM value and a partner name, and submits them as a simulated
     * eCPM record.
     */
    public final void showManualRecordDialog(AdInstanceGroup instanceGroup) {
        if (getContext() == null) return;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels. For example, a density of 2.75 gives 44px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);

        EditText ecpmInput = new EditText(getContext());
        ecpmInput.setHint("eCPM 值 (如 5.0)");
        ecpmInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(ecpmInput);

        EditText partnerInput = new EditText(getContext());
        partnerInput.setHint("Partner 名称");
        // 默认填充第一个非 backup adunit 的 partner
        AdunitGroup ag = instanceGroup.getAdunitGroup();
        // Prefills the partner field with the partner of the first non-backup adunit that has one,
        // in configuration order, not sorted order.
        if (ag != null && ag.adunits != null) {
            for (Adunit a : ag.adunits) {
                if (!AdunitEcpmHelper.isEcpmBackupAdunit(a) && a.partner != null) {
                    partnerInput.setText(a.partner);
                    break;
                }
            }
        }
        layout.addView(partnerInput);

        new AlertDialog.Builder(getContext())
                .setTitle("模拟记录 eCPM")
                .setView(layout)
                .setPositiveButton("记录", (dialog, which) -> {
                    // fragment 可能已脱离，先检查 isAdded()
                    if (!isAdded() || getContext() == null) return;
                    try {
                        // Empty or non-numeric text throws NumberFormatException, which the catch
                        // below turns into a format-error toast.
                        double ecpmValue = Double.parseDouble(ecpmInput.getText().toString().trim());
                        String partner = partnerInput.getText().toString().trim();
                        // The partner is checked after trimming, so whitespace-only input is
                        // rejected before anything is recorded.
                        if (partner.isEmpty()) {
                            showToast("Partner 不能为空");
                            return;
                        }
                        AdEcpmFloorManager.getInstance()
                                .debugRecordEcpm(ecpmValue, partner, instanceGroup);
                        showToast(String.format(Locale.US,
                                "已提交 eCPM=$%.2f for %s", ecpmValue, partner));
                        refreshListView();
                    } catch (NumberFormatException e) {
                        showToast("eCPM 值格式错误");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ── 实例详情 ──

    public final List<ListItem> buildInstanceItems(AdEcpmFloorState state,
                                                   AdEcpmFloorManager.DebugGroupSnapshot entry) {
        List<ListItem> items = new ArrayList<>();

        // Sorts a copy, so the list inside the snapshot keeps its order.
        List<AdEcpmFloorManager.DebugInstanceSnapshot> sorted = new ArrayList<>(entry.instances);
        sorted.sort((a, b) -> Integer.compare(b.adunit.priority, a.adunit.priority));

        if (sorted.isEmpty()) {
            items.add(new BasicInfoItem("无实例", ""));
        } else {
            for (AdEcpmFloorManager.DebugInstanceSnapshot inst : sorted) {
                Adunit adunit = inst.adunit;
                boolean isEcpmBackup = inst.ecpmBackup;
                // Backup instances are never marked current, even if their priority matches.
                boolean isCurrent = !isEcpmBackup
                        && adunit.priority == state.currentWaterfallPriority
                        && state.isWaterfallInProgress;

                String prefix = isEcpmBackup ? "🔵" : (isCurrent ? "🟢" : "⚪️");
                // Loading takes precedence over ready. An instance that is neither shows as Idle.
                String status = inst.loading ? "Loading" : (inst.ready ? "Runtime Ready" : "Idle");
                // Any adunit without a multiplier list is labelled "backup" here, independent of
                // the ecpmBackup flag used for the prefix and colour.
                String mulText = AdunitEcpmHelper.getEcpmMultipliers(adunit).isEmpty()
                        ? "backup" : "[" + describeMultipliers(adunit) + "]";
                String title = String.format(Locale.US, "%s %s %s P%d",
                        prefix,
                        adunit.floorLevel != null ? adunit.floorLevel : "?",
                        mulText,
                        adunit.priority);
                Float displayDynamicFloor = inst.dynamicFloor;
                // A null dynamic floor prints as $0.00.
                String value = String.format(Locale.US, "%s | %s\nfloor=$%.2f | ecpm=$%.2f\nstatus=%s | recorded=%s",
                        adunit.partner != null ? adunit.partner : "?",
                        adunit.id,
                        displayDynamicFloor != null ? (double) displayDynamicFloor : 0.0,
                        adunit.ecpm,
                        status,
                        inst.hasRecordedEcpm ? "YES" : "NO");

                // Lavender background for backup, light green for the current layer. Other rows
                // use a plain BasicInfoItem with no custom colour.
                Integer bg = isEcpmBackup ? Integer.valueOf(0xFFF2F2FF)
                        : (isCurrent ? Integer.valueOf(0xFFE6FFE6) : null);
                ListItem item;
                if (bg != null) {
                    item = new AdunitInfoItem(title, value,
                            BasicInfoItem.BasicInfoStyle.SubTitle, null, bg);
                } else {
                    item = new BasicInfoItem(title, value, BasicInfoItem.BasicInfoStyle.SubTitle);
                }
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Formats a multiplier without float noise. BigDecimal.valueOf goes through Double.toString,
     * so 0.1 prints as "0.1". toPlainString avoids scientific notation, so 10.0 prints as "10"
     * rather than "1E+1".
     */
    public static String formatMultiplier(double m) {
        // 1.0 → "1", 0.34 → "0.34", 1.5 → "1.5"
        return BigDecimal.valueOf(m).stripTrailingZeros().toPlainString();
    }

    /** 把 adunit 的 multipliers（或单值 multiplier 兜底）格式化为逗号分隔字符串 */
    public final String describeMultipliers(Adunit adunit) {
        // Uses the list of multipliers when present, e.g. [1.0, 0.75] → "1,0.75". Otherwise it
        // falls back to the single multiplier field.
        List<Double> mul = AdunitEcpmHelper.getEcpmMultipliers(adunit);
        if (mul.isEmpty()) return formatMultiplier(adunit.multiplier);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mul.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(formatMultiplier(mul.get(i)));
        }
        return sb.toString();
    }

    /**
     * Does nothing once the fragment has no context, so late dialog or button callbacks cannot
     * crash here.
     */
    public final void showToast(String msg) {
        if (getContext() == null) return;
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
