/*
 * Shows a debug list of the ad quality filter, built from the JSON status that AdQualityManager
 * returns. The list has a quality-level row with an edit dialog, the filter counts, the allowed
 * partners, and the scanned adunits with allowed ones first. The read helpers turn missing, null
 * or mistyped fields into "", 0, false or null, so a partial status still renders. onViewCreated
 * finds the ListView and builds the list. Saving the dialog sets the level on AdManager, stores it
 * in SharedPreferences and rebuilds the adapter.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.ui.listviewadapter.AdunitInfoItem;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;

public class ZenAdQualityDebuggerFragment extends Fragment {
    public ListView listView;
    // 允许的 adunit 行背景色：浅绿色
    public static final int allowedColor = Color.rgb(209, 237, 209);

    /**
     * Returns "" for a null object, an absent key or a JSON null; a value Gson cannot read as a
     * string is caught and also gives "".
     */
    public static String readString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        try {
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only JSON primitives get past the guard; a primitive that doesn't parse, such as the string
     * "abc", throws inside getAsInt and falls back to 0, so a returned 0 can't be told apart from
     * a stored 0.
     */
    public static int readInt(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return 0;
        }
        try {
            return obj.get(key).getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gson reads a non-boolean primitive by parsing its text, so only "true" (any case) gives
     * true; a numeric 1 reads as false.
     */
    public static boolean readBoolean(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return false;
        }
        try {
            return obj.get(key).getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null rather than an empty array, so callers check for both null and size 0.
     */
    public static JsonArray readJsonArray(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return null;
        }
        return obj.getAsJsonArray(key);
    }

    /**
     * Builds a fresh list on every call from the current manager state; sections come in a fixed
     * order: Filter, Allowed Partners, Adunits.
     */
    public final List<ListItem> buildItems() {
        List<ListItem> list = new ArrayList<>();
        AdQualityManager mgr = AdQualityManager.getInstance();
        JsonObject status = mgr.getStatus();
        // 用 AdManager.isReady() 区分空态：尚未过滤，还是过滤完成但结果为空
        boolean isReady = AdManager.getInstance().isReady();

        list.add(new SectionItem("Filter"));
        // Shows the current level as the row value; Edit opens the dialog, whose Save handler
        // rebuilds this list.
        list.add(new ButtonItem("qualityLevel", String.valueOf(mgr.getQualityLevel()), "Edit", (view, activity) -> {
            showQualityDialog();
            return null;
        }, getActivity()));
        list.add(new BasicInfoItem("initialized", isReady ? "YES" : "NO"));
        list.add(new BasicInfoItem("scannedAdunitCount", String.valueOf(readInt(status, "scannedAdunitCount"))));
        list.add(new BasicInfoItem("allowedAdunitCount", String.valueOf(readInt(status, "allowedAdunitCount"))));

        list.add(new SectionItem("Allowed Partners"));
        JsonArray allowedPartners = readJsonArray(status, "allowedPartners");
        if (allowedPartners == null || allowedPartners.size() == 0) {
            // 两种空态：1) 从未过滤过 → "尚未过滤"  2) 过滤完成但当前 qualityLevel 下 0 个 partner 过关 → "(none)"
            String hint = isReady ? "" : "尚未过滤";
            list.add(new BasicInfoItem("(none)", hint));
        } else {
            for (JsonElement e : allowedPartners) {
                // Each entry is read as a string partner name and listed with an empty value.
                String p = e.getAsString();
                list.add(new BasicInfoItem(p, ""));
            }
        }

        list.add(new SectionItem("Adunits"));
        JsonArray scanned = readJsonArray(status, "scannedAdunits");
        if (scanned == null || scanned.size() == 0) {
            String hint = isReady ? "" : "尚未过滤";
            list.add(new BasicInfoItem("(none)", hint));
        } else {
            // 允许的排在前面，拒绝的沉到最底
            List<JsonObject> allowedList = new ArrayList<>();
            List<JsonObject> deniedList = new ArrayList<>();
            for (JsonElement e : scanned) {
                // Non-object entries are skipped, so they appear in neither group.
                if (e == null || !e.isJsonObject()) continue;
                JsonObject it = e.getAsJsonObject();
                if (readBoolean(it, "allowed")) allowedList.add(it);
                else deniedList.add(it);
            }
            // Stable partition: scanned [A denied, B allowed, C denied] is shown as B, A, C.
            List<JsonObject> ordered = new ArrayList<>(allowedList);
            ordered.addAll(deniedList);

            for (JsonObject it : ordered) {
                boolean allowed = readBoolean(it, "allowed");
                // For example, qualityLevel 2, adType "banner", slot "main" gives "L2  banner /
                // main"; with all fields missing it gives "L0   / ".
                String leftTop = "L" + readInt(it, "qualityLevel") + "  " + readString(it, "adType") + " / " + readString(it, "slot");
                String leftSub = readString(it, "partner") + "  " + readString(it, "adunit");
                // 允许：绿色背景；拒绝：灰色前景
                Integer backgroundColor = allowed ? allowedColor : null;
                Integer foregroundColor = allowed ? null : Color.GRAY;
                list.add(new AdunitInfoItem(leftTop, leftSub, BasicInfoItem.BasicInfoStyle.SubTitle, foregroundColor, backgroundColor));
            }
        }

        return list;
    }

    public final void showQualityDialog() {
        Activity act = getActivity();
        // A detached fragment has no activity to host the dialog, so nothing is shown.
        if (act == null) return;
        AdQualityManager mgr = AdQualityManager.getInstance();
        EditText input = new EditText(act);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(mgr.getQualityLevel()));
        input.setHint("0 / 1 / 2 ... 游戏 0 为全开");
        new AlertDialog.Builder(act, R.style.AlertDialogCustom)
                .setTitle("qualityLevel")
                .setMessage("改完立即生效。Sample 下次启动会把这个值传给 ZenApp.init。")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dlg, which) -> {
                    // Empty, non-numeric or out-of-int-range text leaves v at 0; a pasted negative
                    // such as "-3" is clamped to 0 by Math.max.
                    int v = 0;
                    try {
                        // A null Editable is treated as "0".
                        String txt = (input.getText() != null) ? input.getText().toString().trim() : "0";
                        if (!txt.isEmpty()) v = Math.max(Integer.parseInt(txt), 0);
                    } catch (NumberFormatException ignored) {
                    }
                    // 立刻作用于 AdManager
                    AdManager.getInstance().setQualityLevel(v);
                    // 持久化，下次启动 Sample 会把它传给 ZenApp.init
                    act.getSharedPreferences("app", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("com.velsavan.ad.debug.qualityLevel", v)
                            .apply();
                    // Rebuilds the list so the qualityLevel row and the filter results reflect the
                    // new value.
                    refreshList();
                })
                .show();
    }

    /**
     * Creates a new adapter each time instead of updating one; it does nothing until onViewCreated
     * has set listView.
     */
    public final void refreshList() {
        if (listView != null) {
            listView.setAdapter(new ZenListViewAdapter(buildItems(), getContext()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a root is found, inflate only uses it for layout params and returns the layout's
        // own top view without attaching it.
        ViewGroup root = container != null ? container.findViewById(com.velsavan.ad.R.id.ad_quality_debugger) : null;
        View view = inflater.inflate(com.velsavan.ad.R.layout.fragment_zen_ad_quality_debugger, root, false);

        // 系统栏与刘海屏的 padding 适配
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Pads the root by the system bars and cutout; returning the insets unconsumed
                // lets child views still receive them.
                int systemBarTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                Insets barInsets = insets.getInsets(systemBarTypes);
                v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                return insets;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView must be set before refreshList, or the refresh is skipped.
        listView = view.findViewById(com.velsavan.ad.R.id.ad_quality_debugger_list);
        refreshList();
    }
}
