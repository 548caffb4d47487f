/*
 * Loads ad-network adapter classes by reflection into a map keyed by partner name, then
 * initializes the ones that remote config allows, and sends each ad-creation call to the adapter
 * named by the ad unit. initManager fills the map once under a lock and then calls initPartners.
 * On its first run, initPartners does one-time setup: the floors manager, forwarding of activity
 * lifecycle events, the event-bus subscription and the WebView data path. Each run of initPartners
 * then builds a priority-sorted task list and hands it to
 * PartnerInitTask.launchInitializePartners, which starts adapters one after another. Every create,
 * query and broadcast method reads the shared partnerInstMap, so those methods only find partners
 * after initManager (or registerPartnerInstance) has filled it. The manager also acts as its own
 * mediation provider and is the fallback when no adapter's provider matches the configured name.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.InstanceCreator;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.ad.partner.debug.DebugPartnerInstance;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.util.AlertDialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the InstanceCreator, by delegating each create call to a registered partner, and as a
 * MediationProvider that is always appended last to the provider list.
 */
public class AdPartnerManager implements InstanceCreator, MediationProvider {

    private static final String TAG = "tortanix: AdPartnerManager ->";
    /**
     * Stays null until getPartnerDebugSwitch first runs, which then builds it from the ad
     * preferences.
     */
    private PartnerDebugSwitch adPartnerDebugSwitch;

    /**
     * Adds each object to a new array in list order, and an empty list gives an empty array;
     * initPartners uses it to attach the active provider's adapter info to the tracking event.
     */
    public static JsonArray fromListOfJsonObject(List<JsonObject> list){
        JsonArray jsonArray = new JsonArray();

        for (JsonObject obj: list) {
            jsonArray.add(obj);
        }

        return jsonArray;
    }

    /**
     * Shared by all instances and filled lazily by getClass2PartnerMap; keys are adapter class
     * names and values are partner names. Two classes may map to the same partner name; after the
     * first one registers, initiatePartnerInstance skips the other.
     */
    private static final Map<String, String> class2PartnerMap = new HashMap<>();

    /**
     * Reverse lookup from partner name to class name, read only by validateModule to name the
     * class to look for. When two classes share a partner name, only one class name is kept.
     */
    private static final Map<String, String> partner2ClassMap = new HashMap<>();

    /**
     * Set to true by the first initPartners run; it gates one-time setup, validateModule and
     * ensurePartnersInitialized.
     */
    private boolean isInitialized = false;
    /**
     * Starts as true outside production; initPartners resets it the same way, and
     * setVerboseLoggingEnabled overwrites it.
     */
    private boolean isVerboseLoggingEnabled = !AdManager.isProduction();

    private Activity activity;

    /**
     * Concurrent because it is read from create calls, lifecycle callbacks and event handlers, and
     * initManager also locks on it. Entries are only ever put, never removed, so a get after
     * containsKey finds a value.
     */
    private final ConcurrentHashMap<String, PartnerInstance> partnerInstMap = new ConcurrentHashMap<>();
    private boolean isGDPRConsent() {
        return true;
    }

    /**
     * Null until initPartners runs its one-time setup, so getFloorsManager returns null before
     * that.
     */
    private AdFloorsManager floorsManager = null;

    /**
     * Locks on the static map so that concurrent first callers fill it exactly once; the reverse
     * map is built inside the same lock, so both maps are complete before either is returned.
     */
    private Map<String, String> getClass2PartnerMap() {

        synchronized (class2PartnerMap) {
            if (class2PartnerMap.isEmpty()) {
                class2PartnerMap.put("com.velsavan.ad.adapter.adcolony.partner.PartnerInstanceAdColony", "adcolony");
                class2PartnerMap.put("com.velsavan.ad.adapter.admob.partner.PartnerInstanceAdmob", "admob");
                class2PartnerMap.put("com.velsavan.ad.adapter.googleadmanager.partner.PartnerInstanceGoogleAdManager", "googleAdManager");
                class2PartnerMap.put("com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin", "applovin");
                class2PartnerMap.put("com.velsavan.ad.adapter.bytedancecn.partner.PartnerInstanceByteDance", "bytedance");
                class2PartnerMap.put("com.velsavan.ad.adapter.bytedancecn.partner.PartnerInstanceByteDanceExpress", "bytedanceExpress");
                class2PartnerMap.put("com.velsavan.ad.adapter.bytedance.partner.PartnerInstanceByteDance", "bytedance");
                class2PartnerMap.put("com.velsavan.ad.adapter.chartboost.partner.PartnerInstanceChartboost", "chartboost");
                class2PartnerMap.put("com.velsavan.ad.adapter.facebook.partner.PartnerInstanceFacebook", "facebook");
                class2PartnerMap.put("com.velsavan.ad.adapter.fbbidding20.partner.PartnerInstanceBidding20", "facebookbidding20");
                class2PartnerMap.put("com.velsavan.ad.adapter.fyber.PartnerInstanceFyber", "fyber");
                class2PartnerMap.put("com.velsavan.ad.adapter.helium.PartnerInstanceHelium", "helium");
                class2PartnerMap.put("com.velsavan.ad.adapter.inmobi.partner.PartnerInstanceInMobi", "inmobi");
                class2PartnerMap.put("com.velsavan.ad.adapter.ironsource.partner.PartnerInstanceIronSource", "ironSource");
                class2PartnerMap.put("com.velsavan.ad.adapter.mintegralcn.PartnerInstanceMIntegral", "mintegral");
                class2PartnerMap.put("com.velsavan.ad.adapter.mintegral.PartnerInstanceMIntegral", "mintegral");
                class2PartnerMap.put("com.velsavan.ad.adapter.unity.partner.PartnerInstanceUnity", "unity");
                class2PartnerMap.put("com.velsavan.ad.adapter.verizon.PartnerInstanceVerizon", "verizon");
                class2PartnerMap.put("com.velsavan.ad.adapter.vungle.partner.PartnerInstanceVungle", "vungle");
                class2PartnerMap.put("com.velsavan.ad.adapter.smaato.PartnerInstanceSmaato", "smaato");
                class2PartnerMap.put("com.velsavan.ad.adapter.columbus.ColumbusPartnerInstance", "columbus");
                class2PartnerMap.put("com.velsavan.ad.adapter.tradplus.TradPlusPartnerInstance", "tradplus");
                class2PartnerMap.put("com.velsavan.ad.adapter.adsurge.partner.PartnerInstanceAdSurge", "adsurge");

                // Runs only on the filling call, so later calls do not rewrite partner2ClassMap.
                buildPartner2ClassMap(class2PartnerMap);
            }

            return class2PartnerMap;
        }
    }

    /**
     * Inverts each entry into the static reverse map. For a duplicate partner name, the entry
     * visited last overwrites earlier ones, and HashMap iteration order decides which entry that
     * is.
     */
    public void buildPartner2ClassMap(Map<String, String> class2PartnerMap) {
        for (Map.Entry<String, String> entry : class2PartnerMap.entrySet()) {
            partner2ClassMap.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Normalizes two ad-unit partner aliases to their base partner names, so the quality check
     * uses one name per network; null becomes an empty string and any other value is returned
     * unchanged.
     */
    public static String getPartnerNameByAdunitPartner(String adunitPartner) {
        if ("applovinMax".equals(adunitPartner)) {
            return "applovin";
        } else if ("bytedanceExpress".equals(adunitPartner)) {
            return "bytedance";
        }

        return adunitPartner == null ? "" : adunitPartner;
    }

    /**
     * Scans the running processes for the entry whose pid equals this process's pid; returns null
     * when there is no context, the service is missing, or no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Registers one application-wide callback that fans each activity event out to every
     * registered partner's own callback. Partners returning a null callback are skipped. An
     * exception from one partner is logged and the remaining partners still get the event. The
     * isInitialized guard in initPartners makes this run once; a second registration would deliver
     * every event twice.
     */
    private void handlePartnersActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Iterates a snapshot, so partners registered after this callback was installed
                // still receive later events.
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityCreated(activity, bundle);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityDestroyed(activity);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityPaused(activity);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityResumed(activity);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivitySaveInstanceState(activity, bundle);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityStarted(activity);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (PartnerInstance adInst : getAllPartners()) {
                    try {
                        if (adInst.getActivityLifecycleCallback() != null) {
                            adInst.getActivityLifecycleCallback().onActivityStopped(activity);
                        }
                    } catch (Exception ex) {
                        LogTool.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns null, without touching the map, when the name is already taken, the class is absent,
     * or the new instance reports a different partner name. The class needs a public no-argument
     * constructor for newInstance.
     */
    private PartnerInstance initiatePartnerInstance(String className, String partnerName) {
        try {
            if (partnerInstMap.containsKey(partnerName)) {
                return null;
            }

            // Throws ClassNotFoundException when that adapter library is not a dependency; this is
            // logged at info level because adapters are optional.
            Class klass = Class.forName(className);
            PartnerInstance instance = (PartnerInstance) klass.newInstance();

            // Ensures the map key, which comes from the instance, matches the configured name, so
            // lookups by config name find this instance.
            if (!instance.getPartnerName().equals(partnerName)) {
                com.velsavan.core.LogTool.e(TAG, "Invalid state, Partner instance created by class %s is not equal to registered partner: %s", className, partnerName);
                return null;
            }

            partnerInstMap.put(instance.getPartnerName(), instance);

            com.velsavan.core.LogTool.i(TAG, "Partner: %s registered with Class: %s", partnerName, className);

            return instance;
        } catch (ClassNotFoundException e) {
            com.velsavan.core.LogTool.i(TAG, "class %s not registered", e.getMessage());
        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * From API 28, each process that uses WebView needs its own data directory, so a suffix is set
     * only when this process's name differs from the package name. setDataDirectorySuffix must run
     * before any WebView is created in the process. Failures are logged and not rethrown.
     */
    private void webviewSetPath(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(context);
                if (!TextUtils.equals(context.getPackageName(), processName)) {//判断不等于默认进程名称
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception ex) {
            LogTool.e("tortanix", "webviewSetPath crash : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Looks up adunit.partner as an exact key, without alias normalization, and returns null when
     * that partner is not registered or its adapter throws. The other create methods follow the
     * same pattern.
     */
    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener adCallback, AdunitGroup adunitGroup) {
        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createInterstitial(adunit, adCallback, adunitGroup);
            }
        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createInterstitial failed with error: %s", ex.getMessage());
        }

        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener adCallback, AdunitGroup adunitGroup) {
        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createRewardedVideo(adunit, adCallback, adunitGroup);
            }
        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createRewardedVideo failed with error: %s", ex.getMessage());
        }

        return null;
    }

    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener adCallback, AdunitGroup adunitGroup) {
        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createAppOpen(adunit, adCallback, adunitGroup);
            }
        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createAppOpen failed with error: %s", ex.getMessage());
        }

        return null;
    }

    /**
     * Unlike the other create methods, banner creation passes no AdunitGroup to the partner.
     */
    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener adCallback) {

        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createBanner(adunit, adCallback);
            }
        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createBanner failed with error: %s", ex.getMessage());
        }

        return null;
    }

    @Override
    public AdInstance createMrec(Adunit adunit, AdInstanceListener adCallback, AdunitGroup adunitGroup) {

        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createMrec(adunit, adCallback, adunitGroup);
            }

        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createMrec failed with error: %s", ex.getMessage());
        }

        return null;
    }

    @Override
    public AdInstance createNative(Adunit adunit, AdInstanceListener adCallback, AdunitGroup adunitGroup) {

        try {
            if (partnerInstMap.containsKey(adunit.partner)) {
                return partnerInstMap.get(adunit.partner).createNative(adunit, adCallback, adunitGroup);
            }
        } catch (Exception ex) {
            com.velsavan.core.LogTool.e(TAG, "createNative failed with error: %s", ex.getMessage());
        }

        return null;
    }

    /**
     * Returns a copy, so callers can iterate while partners are being registered and cannot change
     * the map.
     */
    public List<PartnerInstance> getAllPartners() {
        return new ArrayList<>(partnerInstMap.values());
    }

    /**
     * Builds one status row per partner with a toggle bound to the debug switch, and adds a second
     * row when the partner has a debug view. A single placeholder row keeps the list from being
     * empty.
     */
    public List<ZenListProperty> getDebugPartnerList() {
        List<ZenListProperty> properties = new ArrayList<>();

        List<PartnerInstance> partnerList = getAllPartners();
        for (PartnerInstance partnerInstance : partnerList) {
            String key = String.format("%s - %s", partnerInstance.getPartnerName(), partnerInstance.getSDKVersion());
            properties.add(
                    new ZenListProperty(
                            key, partnerInstance.getIsReadyToUse() ? "ready to use" : "unavailable",
                            getPartnerDebugSwitch().isPartnerEnabled(partnerInstance.getPartnerName()),
                            new ZenCallable<View, Boolean>() {
                                @Override
                                public Object call(View view, Boolean isChecked) throws Exception {
                                    // Only persists the state; initPartners reads the switch at
                                    // init time, so the change takes effect on the next launch,
                                    // which is why the toast asks for a restart.
                                    getPartnerDebugSwitch().setSwitchState(partnerInstance.getPartnerName(), isChecked);
                                    AlertDialogUtil.toastMessage("Partner enabled state changed, restart app to activate.", view.getContext());
                                    return null;
                                }
                            }
                    )
            );

            if (partnerInstance.hasDebugView()) {
                properties.add(
                        new ZenListProperty(
                                String.format("%s - debugView", partnerInstance.getPartnerName()), "Open",
                                new ZenCallable<View, Activity>() {
                                    @Override
                                    public Object call(View view, Activity activity) throws Exception {
                                        partnerInstance.showDebugView();
                                        return null;
                                    }
                                }
                        )
                );
            }
        }

        if (properties.isEmpty()) {
            properties.add(new ZenListProperty("Partner List is Empty", "no partner available"));
        }

        return properties;
    }

    /**
     * Created on first call from the ad preferences held by AdConfigManager, then reused.
     */
    public PartnerDebugSwitch getPartnerDebugSwitch() {
        if (null == adPartnerDebugSwitch){
            adPartnerDebugSwitch = new PartnerDebugSwitch(AdConfigManager.getInstance().getAdPreferences());
        }
        return adPartnerDebugSwitch;
    }

    public AdFloorsManager getFloorsManager() {
        return floorsManager;
    }

    /**
     * Compared against the configured provider name in getMediationProviderInstance and
     * initPartners to decide whether this manager is the active provider.
     */
    @Override
    public String getMediationName() {
        return "zenjoy";
    }

    /**
     * Produces one object per registered partner with its name and SDK version; a partner that
     * throws is logged and left out.
     */
    @Override
    public List<JsonObject> getMediatedNetworksInfo() {
        List<JsonObject> mediatedNetworks = new ArrayList<>();

        for (Map.Entry<String, PartnerInstance> entry : partnerInstMap.entrySet())
        {
            try {
                JsonObject networkInfo = new JsonObject();
                networkInfo.addProperty("name", entry.getValue().getPartnerName());
                networkInfo.addProperty("sdkVersion", entry.getValue().getSDKVersion());
                mediatedNetworks.add(networkInfo);
            }catch (Exception ex) {
                LogTool.e(TAG, ex.getMessage());
            }
        }

        return mediatedNetworks;
    }

    public String getMediationProvider() {
        return AdConfigManager.getInstance().getMediationProvider();
    }

    /**
     * Returns the first provider whose name equals the configured one, otherwise this manager.
     * Because this manager is appended last, a partner's provider with the same name wins over it;
     * a configured null matches nothing and so falls back to this.
     */
    public MediationProvider getMediationProviderInstance() {
        List<MediationProvider> mediationProviders = getMediationProviders();

        for (MediationProvider mediationProvider: mediationProviders) {
            if (mediationProvider.getMediationName().equals(getMediationProvider())) {
                return mediationProvider;
            }
        }

        return this;
    }

    /**
     * Collects the non-null provider from each registered partner, in map iteration order, and
     * then appends this manager, so the list is never empty.
     */
    public List<MediationProvider> getMediationProviders() {
        List<MediationProvider> providers = new ArrayList<>();

        for (Map.Entry<String, PartnerInstance> entry : partnerInstMap.entrySet())
        {
            if(null != entry.getValue().getMediationProvider()) {
                providers.add(entry.getValue().getMediationProvider());
            }
        }

        providers.add(this);
        return providers;
    }

    /**
     * Maps each registered partner name to its SDK version; a partner that throws is left out.
     */
    public Map<String, String> getPartnerInfo() {
        Map<String, String> partnerInfo = new HashMap<>();

        for (Map.Entry<String, PartnerInstance> entry : partnerInstMap.entrySet())
        {
            try {
                partnerInfo.put(entry.getKey(), entry.getValue().getSDKVersion());
            } catch (Exception ex) {
                LogTool.e(TAG, ex.getMessage());
            }
        }

        return partnerInfo;
    }

    /**
     * The null check matters because ConcurrentHashMap rejects null keys; unknown names also give
     * null.
     */
    public PartnerInstance getPartnerRuntime(String partnerName) {
        if (partnerName != null && partnerInstMap.containsKey(partnerName)) {
            return partnerInstMap.get(partnerName);
        }

        return null;
    }

    /**
     * If nothing is registered yet, this triggers the full initManager path, including partner
     * initialization. It then returns the first partner in map order, not priority order, that
     * supports adaptive banners, or null.
     */
    public PartnerInstance getPartnerWithAdaptiveBannerSupported() {
        if (partnerInstMap.isEmpty()) {
            initManager(ZenApp.INSTANCE.getApplication());
        }

        for (PartnerInstance partner: getAllPartners()) {
            if (partner.isSupportAdaptiveBanner()) {
                return partner;
            }
        }

        return null;
    }

    public boolean getVerboseLoggingEnabled() {
        return isVerboseLoggingEnabled;
    }

    /**
     * Has two phases. Phase 1 runs under the map lock and only when the map is empty: it registers
     * the adapters, sends one tracking event with each partner's SDK version, and adds the debug
     * partner outside production. Any later call logs a warning and returns before phase 2, so
     * partners are not re-initialized through this path.
     */
    public void initManager(Application application) {
        synchronized (partnerInstMap) {
            if (partnerInstMap.isEmpty()) {
                AdTracker adTracker = new AdTracker("partner_registered");
                //step1 register partners first
                for (Map.Entry<String, String> entry : getClass2PartnerMap().entrySet()) {
                    // A null result means the adapter is absent, its name is a duplicate, or the
                    // name did not match; such a partner is simply not registered.
                    PartnerInstance instance = initiatePartnerInstance(entry.getKey(), entry.getValue());
                    if (instance != null) {
                        //we don't care about a partner failed
                        try {
                            // Catches Throwable so that one adapter failing to report its version
                            // does not stop registration of the others; the instance is already in
                            // the map by this point.
                            adTracker.addProperty(instance.getPartnerName(), instance.getSDKVersion());
                            com.velsavan.core.LogTool.d(TAG, "partner: " + instance.getPartnerName() + " registered.");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The event is built across the whole loop and sent once, after every adapter has
                // been tried.
                adTracker.addProperty("mediationProvider",getMediationProvider());
                adTracker.send();
                //register the debug partner if not production mode.
                if (!ZenApp.INSTANCE.isProduction()) {
                    // The debug partner is registered directly, without reflection, and is not
                    // initialized here; setDebugPartnerEnabled initializes it on demand.
                    DebugPartnerInstance debugPartnerInstance = new DebugPartnerInstance();
                    partnerInstMap.put(debugPartnerInstance.getPartnerName(), debugPartnerInstance);
                    com.velsavan.core.LogTool.d(TAG, "AdPartnerManager register debug partner.");
                }

            } else {
                com.velsavan.core.LogTool.w(TAG, "partner instance has already been registered.");
                return;
            }
        }
        com.velsavan.core.LogTool.i(TAG, "AdPartnerManager registerAllPartnerInstances done.");

        //step2 initialize partners
        boolean isPartnerInitializeEnabled = AdManager.getInstance().isAdEnabled();

        // The consent flow forces partner initialization even when ads are disabled.
        if (ZenApp.INSTANCE.isUseALConsentFlow()) {
            isPartnerInitializeEnabled = true;
        }

        if (isPartnerInitializeEnabled) {
            initPartners(application, AdConfigManager.getInstance());
            com.velsavan.core.LogTool.i(TAG, "AdPartnerManager initPartners.");
        }
    }

    /**
     * Does one-time setup on the first call, then, on every call, queues each configured partner
     * that passes these filters in order: has a name, passes the quality level check (or is the
     * consent-flow partner), is registered, is not already ready, is enabled by the debug switch,
     * and is not banned. Partners that are already ready are skipped, so repeat calls only start
     * the ones still pending.
     */
    public void initPartners(Application application, AdConfigManager configManager) {
        if (!isInitialized) {
            com.velsavan.core.LogTool.i(TAG, "AdPartnerManager begins init...");

            isVerboseLoggingEnabled = !AdManager.isProduction();

            // Set before the setup steps, so a repeat call skips them even if a step throws
            // part-way.
            isInitialized = true;

            floorsManager = new AdFloorsManager(application);

            /****************** 处理 广告 activity的生命周期 **************************/
            handlePartnersActivityLifecycle(application);

            //监听同意变化
            if (!EventBus.getDefault().isRegistered(this)) {
                // EventBus throws if the same subscriber registers twice, so registration is
                // checked first; the subscription delivers consent changes to
                // onUserConsentAccepted.
                EventBus.getDefault().register(this);
            }

            webviewSetPath(application);
        }

        long startPartnerInit = System.currentTimeMillis();

        //开始对AD 渠道进行配置文件配置并初始化渠道
        List<PartnerInitTask> taskList = new LinkedList<>();
        List<AdPartner> adPartnerList = configManager.getAdPartnerList();
        if (adPartnerList != null) {
            for (AdPartner partner : adPartnerList) {
                com.velsavan.core.LogTool.d(TAG, "Init..." + partner.name);
                com.velsavan.core.LogTool.d(TAG, partner.toString());

                if (partner.name == null) {
                    LogTool.e(TAG, "Config partner is invalid");
                    continue;
                }

                // The normalized name is used only for the quality and consent checks; the runtime
                // lookup below uses the raw config name.
                String partnerName = getPartnerNameByAdunitPartner(partner.name);
                if ((ZenApp.INSTANCE.isUseALConsentFlow() && "applovin".equals(partnerName))
                        || PartnerQualityManager.getInstance().isQualityLevelAllowed(partnerName)) {
                    PartnerInstance partnerInstance = getPartnerRuntime(partner.name);
                    if (partnerInstance == null) {
                        com.velsavan.core.LogTool.e(TAG, "Partner %s is not registered, check whether its lib is added as dependency.", partner.name);
                        continue;
                    }

                    if (partnerInstance.getIsReadyToUse()) {
                        continue;
                    }

                    // The config is attached before the enabled and banned checks, so even a
                    // skipped partner holds its latest config.
                    partnerInstance.setAdPartner(partner);

                    if (!isPartnerEnabledByConfig(partner.name)) {
                        LogTool.e(TAG, "Skip partner initialize:" + partner.name + " due to disabled by AdConfigManager.");
                        continue;
                    }

                    if (partner.banned) {
                        LogTool.e(TAG, "Skip partner initialize:" + partner.name + " due to banned by server.");
                        continue;
                    }

                    taskList.add(new PartnerInitTask(application, partnerInstance, partner));
                    com.velsavan.core.LogTool.d(TAG, "ready to init: %s", partner.name);
                } else {
                    com.velsavan.core.LogTool.i(TAG, "Init partner skipped: " + partner.name + ", qualityLevel not allowed.");
                }
            }

            // With no tasks, nothing is launched, refreshed or tracked.
            if (!taskList.isEmpty()) {
                // Sorts by ascending priority, so a partner with priority 0 starts before one with
                // priority 3.
                Collections.sort(taskList, new PriorityComparator());
                PartnerInitTask.launchInitializePartners(taskList);

                // Posted right after launch, possibly before asynchronous inits report back.
                EventBus.getDefault().post(new RefreshDebugViewMessage());

                AdTracker adTracker = new AdTracker("partner_initialized");
                adTracker.addProperty("mediationProvider", getMediationProvider());
                // Only the active provider's adapter list is attached to the event.
                for (MediationProvider mediationProvider : getMediationProviders()) {
                    if (mediationProvider.getMediationName().equals(getMediationProvider())) {
                        adTracker.addProperty("mediatedAdapters", fromListOfJsonObject(mediationProvider.getMediatedNetworksInfo()));
                    }
                }
                adTracker.send();

                // The time covers launching the chain, not the completion of inits that finish
                // asynchronously.
                com.velsavan.core.LogTool.i("tortanix", "init adpartner manager succeed, used: %d ms", System.currentTimeMillis() - startPartnerInit);
            }
        }
    }

    /**
     * True only when the debug partner is registered and has finished initializing.
     */
    public boolean isDebugPartnerEnabled(){
        PartnerInstance partnerInstance = getPartnerRuntime("zendebug");

        return null != partnerInstance && partnerInstance.getIsReadyToUse();
    }

    /**
     * Does not check readiness, so a registered, switch-enabled, unbanned partner counts as
     * enabled even before its init completes.
     */
    public boolean isPartnerEnabled(String partnerName) {
        //check if partner runtime is init success.
        PartnerInstance partnerInstance = getPartnerRuntime(partnerName);
        if (null == partnerInstance) {
            return false;
        }

        //check if partner disabled by config File
        if (!isPartnerEnabledByConfig(partnerName)) {
            return false;
        }

        //check if partner disabled by server
        return !partnerInstance.getIsBanned();
    }


    /**
     * The result depends only on the debug switch stored in the ad preferences; a disabled partner
     * is logged each time it is checked.
     */
    public boolean isPartnerEnabledByConfig(String partnerName) {
        PartnerDebugSwitch partnerDebugSwitch = getPartnerDebugSwitch();
        if(!partnerDebugSwitch.isPartnerEnabled(partnerName)) {
            LogTool.e(TAG, "isPartnerEnabled, partner not enabled due to debug switch:" + partnerName);
            return false;
        }

        return true;
    }

    /**
     * Unknown or null names give false rather than throwing.
     */
    public boolean isPartnerIsReadyToUse(String partnerName) {
        if (partnerName != null && partnerInstMap.containsKey(partnerName)) {
            PartnerInstance partnerInstance = partnerInstMap.get(partnerName);
            if(null != partnerInstance) {
                return partnerInstance.getIsReadyToUse();
            }
        }

        return false;
    }

    /**
     * Delivered on the main thread and forwarded to every registered partner, including ones not
     * yet initialized.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserConsentAccepted(ZenEvents.UserConsentAccepted event) {
        for (PartnerInstance partner : getAllPartners()) {
            partner.setUserConsentAccepted(event.consentedType);
        }
    }

    /**
     * Replaces any entry with the same name and skips the name check that the reflection path
     * does. If this is called before initManager, the map is no longer empty, so initManager skips
     * its whole registration phase and also skips initialization.
     */
    public void registerPartnerInstance(PartnerInstance instance) {
        partnerInstMap.put(instance.getPartnerName(), instance);
        com.velsavan.core.LogTool.i(TAG, "Partner: %s registered with Class: %s", instance.getPartnerName(), instance.getClass().getName());
    }

    /**
     * Works only outside production, where initManager registers the debug partner; it initializes
     * that partner with the current activity and a config built for it, unless it is already
     * ready.
     */
    public void setDebugPartnerEnabled() {
        if (ZenApp.INSTANCE.isProduction()) {
            com.velsavan.core.LogTool.d(TAG, "Do not support debug partner function in production mode.");
            return;
        }

        PartnerInstance partnerInstance = getPartnerRuntime("zendebug");
        if (!partnerInstance.getIsReadyToUse()) {
            partnerInstance.init(AdManager.getInstance().getActivity(), AdPartner.create("zendebug"),
                    new PartnerInstance.OnInitializeListener() {
                        @Override
                        public void onInitialized(boolean success) {
                            com.velsavan.core.LogTool.d(TAG, "AdPartnerManager init succeed.");
                        }
                    });
        }
    }

    /**
     * Forwards the mute state to every registered partner, ready or not.
     */
    public void setMuted(boolean isMuted) {
        com.velsavan.core.LogTool.i(TAG, "AdManager.setMuted: " + isMuted);

        for (PartnerInstance partner : getAllPartners()) {
            partner.setMuted(isMuted);
        }
    }

    /**
     * 将debug信息打印到console里.
     *
     * @param isEnable true表示开，false表示关.
     */
    public void setVerboseLoggingEnabled(boolean isEnable) {
        // The stored value is what getVerboseLoggingEnabled returns; it is also pushed to every
        // registered partner.
        isVerboseLoggingEnabled = isEnable;

        com.velsavan.core.LogTool.i(TAG, "AdManager.setVerboseLoggingEnabled: " + isEnable);

        for (PartnerInstance partner : getAllPartners()) {
            partner.setVerboseLoggingEnabled(isEnable);
        }
    }

    /**
     * 更新渠道的封杀状态
     * @param partnerList 渠道列表
     */
    public void updatePartnerBannedStatus(List<AdPartner> partnerList) {
        // Only registered partners are updated, null entries are skipped, and a partner is only
        // written when its banned state actually differs. This does not start or stop
        // initialization.
        for (AdPartner partner : partnerList) {
            if (partner != null && partnerInstMap.containsKey(partner.name))
            {
                PartnerInstance partnerInstance = partnerInstMap.get(partner.name);
                if (null == partnerInstance) {
                    continue;
                }

                if (partnerInstance.getIsBanned() != partner.banned) {
                    partnerInstance.setBanned(partner.banned);
                }
            }
        }
    }

    /**
     * Does nothing before initPartners has run. Otherwise it reports each configured partner that
     * has no runtime, naming the expected class from the reverse map (null for a name not in it),
     * and then lets each registered partner add its own issues.
     */
    public void validateModule(ZenModuleValidationResult result) {
        if (!isInitialized) {
            com.velsavan.core.LogTool.i("tortanix", "AdPartnerManager validateModule, skipped cause AdPartnerManager is not initialized.");
            return;
        }

        List<AdPartner> partnerList = AdConfigManager.getInstance().getAdPartnerList();

        for (AdPartner partner : partnerList) {
            if (getPartnerRuntime(partner.name) == null) {
                result.addIssue(String.format("Partner %s is not properly initialized.", partner.name),
                        String.format("Check if class %s is missing.", partner2ClassMap.get(partner.name)));
            }
        }

        for (PartnerInstance partnerInstance : partnerInstMap.values()) {
            partnerInstance.validateModule(result);
        }
    }

    /**
     * Does nothing once initialized, or when initManager has not registered anything. Otherwise it
     * calls initPartners directly, which bypasses the ad-enabled check in initManager.
     */
    public void ensurePartnersInitialized() {
        if (isInitialized) {
            return;
        }
        if (partnerInstMap.isEmpty()) {
            com.velsavan.core.LogTool.w(TAG, "ensurePartnersInitialized: partnerInstMap empty, initManager not called yet, skip.");
            return;
        }
        com.velsavan.core.LogTool.i(TAG, "ensurePartnersInitialized: initializing partners for runtime-enabled ad type.");
        initPartners(ZenApp.INSTANCE.getApplication(), AdConfigManager.getInstance());
    }

    /**
     * Holds one partner's init inputs; launchInitializePartners runs a sorted list of these as a
     * chain.
     */
    public static class PartnerInitTask {
        public Context context;
        public AdPartner adPartner;
        public PartnerInstance partnerInstance;

        /**
         * Static and set on the first launch only, so every chain's final log measures from that
         * first launch.
         */
        public static long startTimeMillis = 0;

        public PartnerInitTask(Context context, PartnerInstance partnerInstance, AdPartner adPartner) {
            this.context = context;
            this.partnerInstance = partnerInstance;
            this.adPartner = adPartner;
        }

        public int getPriority() {
            return partnerInstance.getPriority();
        }

        /**
         * Such tasks do not block the chain; priority 0 or being named in the configured supplier
         * set qualifies a task.
         */
        public boolean isAppOpenSupplier() {
            return (partnerInstance.getPriority() == 0 || AdConfigManager.getInstance().getAppOpenSupplierSet().contains(adPartner.name));
        }

        /**
         * Wraps the caller's listener so the elapsed time is logged, for example 1500 ms becomes
         * 1.5 seconds; a null listener is allowed, and then only the log happens.
         */
        public void initialize(final PartnerInstance.OnInitializeListener listener) {
            long tsStart = System.currentTimeMillis();

            partnerInstance.init(context, adPartner, new PartnerInstance.OnInitializeListener() {
                @Override
                public void onInitialized(boolean success) {
                    long tsElapses = System.currentTimeMillis() - tsStart;
                    com.velsavan.core.LogTool.i(TAG, "launchInitializePartners, partner: %s init with result: %s, %f seconds used.",
                            partnerInstance.getPartnerName(), success ? "succeed" : "failed", tsElapses / 1000f);

                    if (null != listener) {
                        listener.onInitialized(success);
                    }
                }
            });
        }

        /**
         * Starts the head task and recurses on the rest through subList views. An app-open
         * supplier starts and the next task launches at once; any other task starts the next one
         * only from its init callback. For priorities [0, 2, 5], tasks 0 and 2 start together, and
         * 5 starts only after 2 reports back. Each non-supplier partner must call its listener, or
         * later tasks never start.
         */
        public static void launchInitializePartners(final List<PartnerInitTask> taskList) {
            com.velsavan.core.LogTool.d(TAG, "launchInitializePartners: %d partners left", taskList.size());

            if (startTimeMillis == 0) {
                startTimeMillis = System.currentTimeMillis();
            }

            if (taskList.isEmpty()) {
                com.velsavan.core.LogTool.d(TAG, "launchInitializePartners done, " + ((double) ((System.currentTimeMillis() - startTimeMillis) / 1000f)) + " seconds used.");
            } else {
                PartnerInitTask partnerInitTask = taskList.get(0);
                if (partnerInitTask.isAppOpenSupplier()) {
                    partnerInitTask.initialize(null);
                    launchInitializePartners(taskList.subList(1, taskList.size()));
                } else {
                    partnerInitTask.initialize(new PartnerInstance.OnInitializeListener() {
                        @Override
                        public void onInitialized(boolean success) {
                            launchInitializePartners(taskList.subList(1, taskList.size()));
                        }
                    });
                }
            }
        }
    }

    /**
     * Orders tasks by ascending priority: comparing 3 with 1 gives 2, which is positive, so the
     * priority 1 task sorts first.
     */
    public static class PriorityComparator implements Comparator<PartnerInitTask> {
        @Override
        public int compare(PartnerInitTask lhs, PartnerInitTask rhs) {
            return lhs.getPriority() - rhs.getPriority();
        }
    }

}
