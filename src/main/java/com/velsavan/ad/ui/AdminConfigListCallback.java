/*
 * Turns the loaded config list into a picker dialog on the UI thread; the picked ConfigInfo goes
 * to AdConfigManager, whose result is toasted and refreshes the fragment if it is still attached.
 * A loader error only shows a toast.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.ad.manager.AdConfigListLoader;
import com.velsavan.ad.manager.AdConfigManager;

import java.util.List;

/**
 * The Config Selector of ZenAdConfigFragment: lists the admin ad configs the loader got, and the
 * one picked is loaded and applied, then the fragment shows it.
 */
public class AdminConfigListCallback implements AdConfigListLoader.OnConfigListLoadedListener {
    public final ZenAdConfigFragment fragment;
    public final Activity activity;

    public AdminConfigListCallback(ZenAdConfigFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onConfigListLoaded(List<AdConfigListLoader.ConfigInfo> list) {
        // The labels keep the list's order, so the dialog's index which maps straight back to
        // list.get(which).
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            AdConfigListLoader.ConfigInfo info = list.get(i);
            // A null experiment or country becomes an empty string, so a group named "Default"
            // with id 12 and neither field reads "Default (12)  " instead of containing "null".
            names[i] = String.format("%s (%d) %s %s", info.adgroup_name, info.adgroup_id,
                    info.experiment_name == null ? "" : info.experiment_name, info.country == null ? "" : info.country);
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Ad Configs")
                .setItems(names, (dialog, which) -> AdConfigManager.getInstance().getAdConfigByConfigInfo(list.get(which),
                        (success, config, message) -> activity.runOnUiThread(() -> {
                            // Wrapped in runOnUiThread so the toast and the refresh run on the UI
                            // thread whichever thread reports the result.
                            Toast.makeText(activity, success ? "Config applied: " + names[which] : "Config failed: " + message,
                                    Toast.LENGTH_SHORT).show();
                            // The fragment may have been detached while the config loaded; it is
                            // refreshed only while isAdded is true.
                            if (fragment.isAdded()) {
                                fragment.refreshItems();
                            }
                        })))
                .setNegativeButton("Cancel", null)
                .show());
    }

    @Override
    public void onError(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "Config list failed: " + message, Toast.LENGTH_SHORT).show());
    }
}
