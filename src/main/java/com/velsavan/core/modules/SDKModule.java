/*
 * Base type for the SDK's feature modules, plus a static table that maps each ModuleType to a
 * display name, a config key and an implementing class name. getOrCreateModuleByType builds a
 * module lazily through its no-argument constructor and registers it with the app's
 * SDKModuleManager, so later lookups return that same instance. getAllModuleClassNames feeds the
 * manager's class discovery, while getModuleName and getModuleKey read the same table. Subclasses
 * supply type, version, readiness and a debug view, and may override the lifecycle hooks,
 * getDependencies and validateModule.
 */
package com.velsavan.core.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SDKModule {
    /**
     * Empty until getModuleTypeMetaInfoMap fills it on first use, so read it through that method
     * rather than directly.
     */
    static Map<ModuleType, ModuleMetaInfo> moduleTypeMetaInfoMap = new HashMap<>();

    public enum ModuleType {
        ZENCore,
        ZENAd,
        ZENPush,
        ZENSocial,
        ZENTracking,
        ZENIap,
        ZENOfferWall
    }

    private static class ModuleMetaInfo {
        String moduleName;
        String moduleConfigKey;
        String moduleClassName;

        public ModuleMetaInfo(String moduleName, String moduleConfigKey, String moduleClassName) {
            this.moduleName = moduleName;
            this.moduleConfigKey = moduleConfigKey;
            this.moduleClassName = moduleClassName;
        }
    }

    private static final String TAG = "tortanix";

    /**
     * Uses double-checked creation: the unlocked manager lookup serves the common case. The lock
     * on the class object plus a second lookup stops two callers passing the same class from each
     * building an instance. Returns null if construction fails.
     */
    protected static <T extends SDKModule> T getOrCreateModuleByType(ModuleType moduleType, Class<T> moduleClass) {
        SDKModuleManager moduleManager = ZenApp.INSTANCE.getModuleManager();
        SDKModule module = moduleManager.getSDKModule(moduleType);
        if (null != module)
            return (T) module;

        synchronized (moduleClass) {
            module = moduleManager.getSDKModule(moduleType);
            if (null == module) {
                try {
                    // Requires a no-argument constructor, otherwise NoSuchMethodException lands in
                    // the catch and null is returned. Private or protected constructors are opened
                    // so modules with hidden constructors can still be built.
                    Constructor<T> constructor = moduleClass.getDeclaredConstructor();
                    if (Modifier.isPrivate(constructor.getModifiers()) ||
                            Modifier.isProtected(constructor.getModifiers())) {
                        constructor.setAccessible(true);
                    }

                    module = constructor.newInstance();
                    moduleManager.registerModule(module);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    LogTool.e(TAG, "Failed to instantiate SDKModule type: %s with module class: %s", moduleType.toString(), moduleClass.toString());
                    return null;
                }
            }
            return (T)  module;
        }

    }

    public abstract ModuleType getModuleType();

    public abstract String getModuleVersion();

    public abstract boolean isReady();

    abstract public void showDebugView(Activity activity);

    /**
     * Synchronized so concurrent first callers fill the table only once. It gets one entry for
     * each of the seven ModuleType values, so lookups by any type find an entry.
     */
    private static synchronized Map<ModuleType, ModuleMetaInfo> getModuleTypeMetaInfoMap() {
        if (moduleTypeMetaInfoMap.isEmpty()) {
            moduleTypeMetaInfoMap = new HashMap<>();
            // Core has no class name because it is never loaded by name; getAllModuleClassNames
            // filters it out.
            moduleTypeMetaInfoMap.put(ModuleType.ZENCore, new ModuleMetaInfo("ZenCore", "core", null));
            moduleTypeMetaInfoMap.put(ModuleType.ZENAd, new ModuleMetaInfo("ZenAd", "ad", "com.velsavan.ad.AdManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENTracking, new ModuleMetaInfo("ZenTracking", "tracking", "com.velsavan.tracking.manager.TKManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENSocial, new ModuleMetaInfo("ZenSocial", "social", "com.velsavan.social.SocialManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENPush, new ModuleMetaInfo("ZenPush", "push", "com.velsavan.push.cn.PushManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENIap, new ModuleMetaInfo("ZenIap", "iap", "com.velsavan.iap.IapManager"));
            moduleTypeMetaInfoMap.put(ModuleType.ZENOfferWall, new ModuleMetaInfo("ZenOfferWall", "offerwall", "com.velsavan.offerwall.OfferWallManager"));
        }
        return moduleTypeMetaInfoMap;
    }

    private static ModuleMetaInfo getModuleTypeMetaInfoMap(ModuleType moduleType) {
        return getModuleTypeMetaInfoMap().get(moduleType);
    }

    /**
     * Entries with a null or empty class name are skipped, so with the current table this yields
     * six names, core excluded, in HashMap order.
     */
    static public Collection<String> getAllModuleClassNames() {
        List<String> names = new ArrayList<>();
        for (ModuleMetaInfo info : getModuleTypeMetaInfoMap().values()) {
            if (null != info.moduleClassName && !info.moduleClassName.isEmpty()) {
                names.add(info.moduleClassName);
            }
        }
        return names;
    }

    /**
     * Relies on the table holding an entry for every module type; an unmapped type would throw
     * NullPointerException here and in getModuleKey.
     */
    public String getModuleName() {
        return getModuleTypeMetaInfoMap(getModuleType()).moduleName;
    }

    public static String getModuleKey(ModuleType moduleType) {
        return getModuleTypeMetaInfoMap(moduleType).moduleConfigKey;
    }

    public String dumpModuleStatus() {
        return "version:" + getModuleVersion() + ", isReady: " + isReady();
    }

    /**
     * The default is a fresh empty list, so a module declares no dependencies unless it overrides
     * this.
     */
    public List<Class<? extends SDKModule>> getDependencies() {
        return new ArrayList<>();
    }

    /**
     * Each dependency class goes through the manager's class lookup, which throws
     * SDKModuleNotFoundException when no registered module has exactly that class. The result
     * keeps the order of getDependencies.
     */
    public List<SDKModule> getDependencyModules() {
        List<SDKModule> moduleList = new ArrayList<>();
        for (Class<? extends SDKModule> clazz : getDependencies()) {
            moduleList.add(ZenApp.INSTANCE.getModuleManager().getSDKModule(clazz));
        }
        return moduleList;
    }

    /**
     * The default lifecycle initializers only log, so modules needing setup must override them.
     */
    public void initOnApplicationCreated(Application application) {
        LogTool.d(TAG, "initOnApplicationCreated: %s, for module: %s does nothing", application, getModuleName());
    }

    public void initOnActivityCreated(Activity activity) {
        LogTool.d(TAG, "initOnActivityCreated: %s, for module: %s does nothing", activity, getModuleName());
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns null unless overridden, so callers must handle a missing validation result.
     */
    public ZenModuleValidationResult validateModule() {
        return null;
    }

    @Override
    public String toString() {
        return "SDKModule { " + getModuleName() + " }";
    }
}
