/*
 * Registry holding at most one SDKModule per ModuleType. Modules enter through registerModule,
 * which SDKModule.getOrCreateModuleByType calls. Type lookups read the map directly, while class
 * lookups scan its values. findAllExistingModules turns the static class-name table into the
 * classes actually present at runtime. getSortedRegisteredModules hands a snapshot of the
 * registered modules to TopologicalSort for ordering.
 */
package com.velsavan.core.modules;

import android.app.Activity;
import android.content.Intent;

import com.safedk.android.utils.Logger;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCoreDebugActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKModuleManager {
    private static final String TAG = "tortanix";

    /**
     * Holds one module per type; type lookups read this map directly, from any thread.
     */
    Map<SDKModule.ModuleType, SDKModule> moduleMap = new ConcurrentHashMap<>();


    public SDKModuleManager() {
    }

    /**
     * The first module registered for a type wins; a later one of the same type is logged and
     * dropped. Any exception, such as one from a null module, is printed and swallowed.
     */
    public void registerModule(SDKModule module) {
        try {
            if (moduleMap.containsKey(module.getModuleType())) {
                LogTool.e(TAG, "module: %s already registered", module.getModuleType().toString());
                return;
            }

            moduleMap.put(module.getModuleType(), module);
            LogTool.i(TAG, "module %s registered.", module.getModuleType().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names whose classes are absent raise ClassNotFoundException, which is logged and skipped.
     * The list therefore holds only the modules packaged with the app.
     */
    public List<Class<? extends SDKModule>> findAllExistingModules() {
        List<Class<? extends SDKModule>> subModuleList = new ArrayList<>();
        for(String moduleClassName : SDKModule.getAllModuleClassNames()) {
            try {
                Class<? extends SDKModule> moduleClass = (Class<? extends SDKModule>) Class.forName(moduleClassName);

                subModuleList.add(moduleClass);
                LogTool.d(TAG, "Class: %s found.", moduleClass.getName());
            } catch (ClassNotFoundException e) {
                LogTool.d(TAG, e.getMessage());
            }
        }

        return subModuleList;
    }

    public SDKModule getSDKModule(SDKModule.ModuleType moduleType) {
        return moduleMap.get(moduleType);
    }

    /**
     * Matches the exact runtime class, so a subclass of the requested class is not found. Throws
     * rather than returning null when nothing matches.
     */
    public SDKModule getSDKModule(Class<? extends SDKModule> moduleType) throws SDKModuleNotFoundException {
        for (SDKModule module : moduleMap.values()) {
            if (module.getClass().equals(moduleType))
                return module;
        }

        throw new SDKModuleNotFoundException(moduleType);
    }

    /**
     * Returns a copy, so callers can reorder or modify the list without touching the registry.
     */
    public List<SDKModule> getRegisteredModules() {
        return new ArrayList<>(moduleMap.values());
    }

    public List<SDKModule> getSortedRegisteredModules() {
        TopologicalSort topologicalSort = new TopologicalSort(getRegisteredModules());
        return topologicalSort.getSorted();
    }

    public void showDebugView(Activity activity) {
        // The debug activity is started on the UI thread, so callers can invoke this from any
        // thread.
        activity.runOnUiThread(() -> {
            safeStartActivity(activity, new Intent(activity, ZenCoreDebugActivity.class));
        });
    }

    // Logs the call for SafeDK, then starts the activity unless the intent is null
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
