/*
 * Shows a debug list of ad eCPM floor groups, fetching a snapshot from AdEcpmFloorManager as soon
 * as the view exists and again every second through a main-looper Handler until the view is
 * destroyed. Each snapshot callback stores the result and rebuilds the list rows, and refreshList
 * creates the adapter once, then updates it in place while keeping the scroll position. Each group
 * becomes a button row that navigates to the group detail destination with a "groupKey" argument.
 * Initialization failures are appended as plain info rows after the groups.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.model.bo.AdEcpmFloorState;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 广告 eCPM 底价调试 Fragment，展示各分组的快照。
 */
public class ZenAdEcpmFloorDebuggerFragment extends Fragment {

    /**
     * Delay before each scheduled refresh; the first load does not wait for it because
     * onViewCreated requests directly.
     */
    private static final int REFRESH_INTERVAL_MS = 1000;

    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread that owns the list.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Latest snapshot received; while it is null, buildItems shows only the loading row.
     */
    @Nullable
    public AdEcpmFloorManager.DebugFloorSnapshot snapshot;

    @Nullable
    public ListView listView;

    @Nullable
    public ZenListViewAdapter adapter;

    /**
     * Self-reposting polling task, kept so stopPolling can remove its pending post.
     */
    @Nullable
    public Runnable refreshTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The looked-up view is passed with attachToRoot false, so it only supplies layout params;
        // with no container, null is passed.
        ViewGroup root;
        if (container != null) {
            root = container.findViewById(R.id.ad_ecpm_floor_debugger);
        } else {
            root = null;
        }
        View view = inflater.inflate(R.layout.fragment_zen_ad_ecpm_floor_debugger, root, false);
        // Pads the root by the system bar and display cutout insets so rows are not drawn under
        // them, and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view1.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Polling stops before the view references are cleared; a snapshot callback that arrives
        // later sees a null listView and returns without touching the list.
        stopPolling();
        listView = null;
        adapter = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.ad_ecpm_floor_debugger_list);
        // One immediate request, then polling, whose first run comes after REFRESH_INTERVAL_MS.
        requestSnapshot();
        startPolling();
    }

    public final void startPolling() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                requestSnapshot();
                handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
            }
        };
        handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
    }

    public final void stopPolling() {
        Runnable task = refreshTask;
        if (task != null) {
            handler.removeCallbacks(task);
            refreshTask = null;
        }
    }

    public final void requestSnapshot() {
        AdEcpmFloorManager.getInstance().requestDebugSnapshot(result -> {
            // Drops results that arrive after the fragment is detached or its view is destroyed.
            if (!isAdded() || listView == null) {
                return;
            }
            snapshot = result;
            refreshList();
        });
    }

    public final void refreshList() {
        if (listView == null || getContext() == null) {
            return;
        }

        List<ListItem> items = buildItems();
        ZenListViewAdapter currentAdapter = adapter;
        // The first call creates and attaches the adapter; later calls reuse it, so the list is
        // not reset on every tick.
        if (currentAdapter == null) {
            currentAdapter = new ZenListViewAdapter(items, getContext());
            adapter = currentAdapter;
            listView.setAdapter(currentAdapter);
            return;
        }

        // 刷新后恢复原来的滚动位置
        int position = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        // The offset is measured from the list's top padding. For example, if row 5 is first
        // visible with its top at 40 and the padding is 24, setSelectionFromTop(5, 16) puts that
        // row back where it was.
        int offset = first != null ? first.getTop() - listView.getPaddingTop() : 0;
        currentAdapter.updateItems(items);
        currentAdapter.notifyDataSetChanged();
        // Posted so the selection is applied after the data change is laid out; listView is
        // rechecked because the view may be destroyed before this runs.
        listView.post(() -> {
            if (listView != null) {
                listView.setSelectionFromTop(position, offset);
            }
        });
    }

    public final List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new SectionItem("选择 Group 查看详情（1s 自动刷新）"));

        AdEcpmFloorManager.DebugFloorSnapshot current = snapshot;
        if (current == null) {
            items.add(new BasicInfoItem("加载中", "正在读取 Runtime Ready 快照"));
            return items;
        }

        // The empty-state row appears only when there are neither groups nor failures.
        if (current.groups.isEmpty() && current.initializationFailures.isEmpty()) {
            items.add(new BasicInfoItem("暂无数据", "尚未配置 ecpmMultiplier group 或首次加载未完成"));
            return items;
        }

        // Copying into a TreeMap sorts group names, keeping row order stable between refreshes so
        // the restored scroll position points at the same group.
        for (Map.Entry<String, AdEcpmFloorManager.DebugGroupSnapshot> entry : new TreeMap<>(current.groups).entrySet()) {
            String groupName = entry.getKey();
            AdEcpmFloorManager.DebugGroupSnapshot groupSnapshot = entry.getValue();
            String stateDesc = formatState(groupSnapshot.state);
            items.add(new ButtonItem(groupName, stateDesc, "详情", (button, activity) -> {
                Bundle args = new Bundle();
                args.putString("groupKey", groupName);
                Navigation.findNavController(button).navigate(R.id.fragment_zen_ad_ecpm_floor_group_detail, args);
                return null;
            }, getActivity()));
        }

        // Failures are listed after all groups and are sorted by key.
        for (Map.Entry<String, String> failure : new TreeMap<>(current.initializationFailures).entrySet()) {
            items.add(new BasicInfoItem(failure.getKey(), "初始化失败: " + failure.getValue()));
        }
        return items;
    }

    public final String formatState(AdEcpmFloorState state) {
        StringBuilder builder = new StringBuilder();
        // Locale.US keeps digits and the decimal point independent of device locale. For example,
        // priority 3 in progress with partner "max" averaging 0.84 gives "P:3 瀑布中 | max:$0.8".
        builder.append(String.format(Locale.US, "P:%d %s",
                state.currentWaterfallPriority,
                state.isWaterfallInProgress ? "瀑布中" : "空闲"));
        Map<String, Double> ecpm = state.safeAverageEcpmSnapshot();
        // An empty average map means no eCPM data yet and is shown as a cold start.
        if (ecpm.isEmpty()) {
            builder.append(" | 冷启动");
        } else {
            for (Map.Entry<String, Double> entry : new TreeMap<>(ecpm).entrySet()) {
                builder.append(String.format(Locale.US, " | %s:$%.1f", entry.getKey(), entry.getValue()));
            }
        }
        return builder.toString();
    }
}
