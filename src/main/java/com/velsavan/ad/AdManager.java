/*
 * Acts as the single entry point of an ad SDK module: it forwards public calls for app-open,
 * interstitial, rewarded video, banner, native and MREC ads to per-type managers kept in a map
 * keyed by a type string. Setup runs in two stages: initOnApplicationCreated creates the managers,
 * registers tracking and sets initialized on the worker handler, then initOnActivityCreated
 * initializes partners and managers and starts a repeating cache timer. Most public methods post
 * their work to that same worker handler, so they run in posting order after the setup tasks.
 * Process foreground and background events toggle appActive, which gates both the timer loop and
 * the app-open polling loop, while lastShowTime throttles shows to one per two seconds.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.manager.AdBannerManager;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdDebugProvider;
import com.velsavan.ad.manager.AdDynamicFloorManager;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.manager.AdInterstitialManager;
import com.velsavan.ad.manager.AdMrecManager;
import com.velsavan.ad.manager.AdNativeManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.manager.AdRewardedVideoManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.manager.AppOpenManager;
import com.velsavan.ad.manager.BiddingManager;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.partner.AdInstanceCreator;
import com.velsavan.ad.tracking.TKProviderAdsHTTP;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.ad.ui.BlockPartnerActivity;
import com.velsavan.ad.ui.ZenAdDebugActivity;
import com.velsavan.ad.ui.listviewadapter.DynamicFloorListItem;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.storage.SharedPreferencesProvider;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.crosspromote.CrossPromoteManager;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Registered as a process lifecycle observer in initOnApplicationCreated, so the annotated
 * onForeground and onBackground methods receive ON_START and ON_STOP for the whole app rather than
 * for a single activity.
 */
public class AdManager extends SDKModule implements LifecycleObserver {

    private static final String Tag = "tortanix: AdManager ->";

    /**
     * These keys name the entries of placementManagers and are also the adType strings callers
     * pass in; any other string finds no manager and takes the "manager is null" or false/zero
     * branches.
     */
    private static final String AD_TYPE_APPOPEN = "appOpen";
    private static final String AD_TYPE_INTERSTITIAL = "interstitial";
    private static final String AD_TYPE_REWARDED_VIDEO = "rewardedVideo";
    private static final String AD_TYPE_BANNER = "banner";
    private static final String AD_TYPE_NATIVE = "native";
    private static final String AD_TYPE_MREC = "mrec";

    /**
     * Delay in milliseconds between rounds of the ad timer loop, so each enabled type gets a cache
     * check about every 15 seconds while the app is active.
     */
    public final int timerIntervalMs = 15 * 1000;
    /**
     * Set on the first timer start only, so only the first ad_timer_start event carries
     * result=true and later restarts send the event without it.
     */
    public boolean timerStartReported = false;
    /**
     * Tracks whether the timer loop is in its active phase, so the start and stop events are sent
     * on transitions only, not on every tick.
     */
    public boolean timerRunning = false;
    /**
     * Becomes true only at the end of the application-stage worker task; show, load, hide and
     * setAdTypeEnabled refuse to act while it is false.
     */
    public boolean initialized = false;
    /**
     * Written on the worker handler from process lifecycle events; it starts false, so a timer
     * tick or app-open poll that runs before the first ON_START stops at once.
     */
    public boolean appActive = false;

    /**
     * Holds the main activity without keeping it alive; replaced on activity creation and resume,
     * and volatile so the worker thread reads the latest reference.
     */
    volatile private WeakReference<Activity> mainActivityRef = new WeakReference<>(null);

    /**
     * Read and written only inside synchronized(this) in initOnActivityCreated, so the
     * activity-stage setup runs once however many activities are created.
     */
    public boolean activityInitialized = false;
    public final MainActivityLifecycleListener activityLifecycleListener = new MainActivityLifecycleListener();
    public Application application;

    public SharedPreferences localSettings;

    /**
     * True while the app-open polling loop is waiting for an ad, which makes any further
     * showAppOpenWithTimeout call return without starting a second loop.
     */
    public boolean appOpenShowing = false;
    /**
     * Milliseconds timestamp set just before each accepted show; isShowTooFrequent compares
     * against it and resets it to 0 when it lies in the future.
     */
    public long lastShowTime = 0; // 上次显示时间

    /**
     * Starts as the standard provider; setupStorageProvider, run from the constructor, replaces it
     * when the alternative class can be loaded by name.
     */
    public SharedPreferencesProvider storageProvider = new SharedPreferencesProvider();

    /**
     * Each type manager stays null until the application-stage worker task creates it, which is
     * why most accessors and posted tasks check for null first.
     */
    public AppOpenManager appOpenManager = null;
    public AdInterstitialManager interstitialManager = null;
    public AdRewardedVideoManager rewardedVideoManager = null;
    public AdBannerManager bannerManager = null;
    public AdNativeManager nativeManager = null;
    public AdMrecManager mrecManager = null;
    public final AdPartnerManager partnerManager = new AdPartnerManager();
    /**
     * Concurrent map because synchronous queries such as hasAd, getEcpm and isSlotEnabled read it
     * on caller threads while the worker thread fills it.
     */
    public final Map<String, AdDebugProvider> placementManagers = new ConcurrentHashMap<>();
    /**
     * Holds setAutoCache values for the three supported types, even when set before the managers
     * exist; applyAutoCacheOverrides pushes them in at registration, and isAutoCacheEnabled reads
     * them ahead of the managers.
     */
    public final Map<String, Boolean> autoCacheOverrides = new ConcurrentHashMap<>();
    /**
     * Points at the handler of the latest app-open polling loop and is cleared to null when that
     * loop finishes.
     */
    public Handler appOpenHandler = null;
    /**
     * The shared SDK handler taken in the constructor; posting to it serializes almost every state
     * change in this class onto one thread.
     */
    public final Handler workerHandler;
    /**
     * Kept so a new timer start can cancel every pending run of the previous loop before
     * scheduling its own.
     */
    private Handler adTimerHandler = null;

    /**
     * Returns the module registry's existing AdManager of this module type or has the registry
     * create one.
     */
    public static AdManager getInstance() {
        return SDKModule.getOrCreateModuleByType(SDKModule.ModuleType.ZENAd, AdManager.class);
    }

    /**
     * Chooses the storage provider here, before any init call, so preferences requested later all
     * come from the same provider.
     */
    public AdManager()
    {
        workerHandler = ZenApp.INSTANCE.getSDKHandler();
        setupStorageProvider();
    }

    public static boolean isProduction() {
        return ZenApp.INSTANCE.isProduction();
    }

    public ExecutorService getExecutorService() {
        return ZenApp.INSTANCE.getExecutorService();
    }

    /**
     * False for null, finishing or destroyed activities; used to avoid showing on or remembering
     * an activity that is going away.
     */
    public final boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The manager lookup happens when the posted task runs, not when this is called: after
     * initOnApplicationCreated its setup task is queued first, so the listener reaches the
     * manager, but before it the lookup fails and the listener is only logged and dropped. Returns
     * this at once for chaining, before registration has happened.
     */
    public AdManager addAdListener(String adType, AdListener listener) {
        workerHandler.post(() -> {
            AdDebugProvider manager = placementManagers.get(adType);
            if (manager == null) {
                LogTool.e(Tag, "Add ad listener failed, " + adType + "Manager is null, should call init first.");
                return;
            }

            manager.addAdListener(listener);
        });

        return this;
    }

    /**
     * Mirrors addAdListener, with the same timing rule: removal happens later on the worker thread
     * and is dropped with a log if the type has no manager yet.
     */
    public AdManager removeAdListener(String adType, AdListener listener) {
        workerHandler.post(() -> {
            AdDebugProvider manager = placementManagers.get(adType);
            if (manager == null) {
                LogTool.e(Tag, "Remove ad listener failed, " + adType + "Manager is null, should call init first.");
                return;
            }

            manager.removeAdListener(listener);
        });

        return this;
    }

    /**
     * Each typed add/remove pair below only fixes the type key and forwards to the generic method;
     * the listener subtypes for banner, native and MREC narrow what callers may pass.
     */
    public AdManager addAppOpenListener(AdListener listener) {
        return addAdListener(AD_TYPE_APPOPEN, listener);
    }

    public AdManager removeAppOpenListener(AdListener listener) {
        return removeAdListener(AD_TYPE_APPOPEN, listener);
    }

    public AdManager addInterstitialListener(AdListener listener) {
        return addAdListener(AD_TYPE_INTERSTITIAL, listener);
    }

    public AdManager removeInterstitialListener(AdListener listener) {
        return removeAdListener(AD_TYPE_INTERSTITIAL, listener);
    }

    public AdManager addRewardedVideoListener(AdListener listener) {
        return addAdListener(AD_TYPE_REWARDED_VIDEO, listener);
    }

    public AdManager removeRewardedVideoListener(AdListener listener) {
        return removeAdListener(AD_TYPE_REWARDED_VIDEO, listener);
    }

    public AdManager addBannerListener(AdBannerListener listener) {
        return addAdListener(AD_TYPE_BANNER, listener);
    }

    public AdManager removeBannerListener(AdBannerListener listener) {
        return removeAdListener(AD_TYPE_BANNER, listener);
    }

    public AdManager addNativeListener(AdNativeListener listener) {
        return addAdListener(AD_TYPE_NATIVE, listener);
    }

    public AdManager removeNativeListener(AdNativeListener listener) {
        return removeAdListener(AD_TYPE_NATIVE, listener);
    }

    public AdManager addMrecListener(AdMrecListener listener) {
        return addAdListener(AD_TYPE_MREC, listener);
    }

    public AdManager removeMrecListener(AdMrecListener listener) {
        return removeAdListener(AD_TYPE_MREC, listener);
    }

    public Activity getActivity() {
        return mainActivityRef.get();
    }

    public String getAdConfigServerUrl() {
        return ZenApp.INSTANCE.getServerInfo().getAdConfigServerUrl();
    }

    public int getAdGroupId() {
        return AdConfigManager.getInstance().getAdgroupId();
    }

    public String getAdGroupName() {
        return AdConfigManager.getInstance().getAdgroupName();
    }

    /**
     * Concatenates each registered manager's debug text in the map's iteration order, which a
     * ConcurrentHashMap does not fix, then appends the cache-limitation dump; with no managers
     * only the dump is returned.
     */
    public String getAdInfo() {
        StringBuilder infoText = new StringBuilder();
        for (Map.Entry<String, AdDebugProvider> entry : placementManagers.entrySet()) {
            infoText.append(entry.getValue().getAdInfo());
        }

        infoText.append(AdCacheLimitation.getInstance().dump());
        return infoText.toString();
    }

    public Handler getAdWorkerHandler() {
        return workerHandler;
    }

    public String getAdjustId() {
        return ZenRuntimeProperties.getAdjustId();
    }

    public float getAppOpenEcpm(String slot) {
        return getEcpm(AD_TYPE_APPOPEN, slot);
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    /**
     * Returns 0 instead of throwing when the banner manager has not been created yet; the two
     * pixel variants below follow the same rule.
     */
    public float getBannerHeight() {
        if (bannerManager == null) {
            LogTool.e(Tag, "getBannerHeight failed, mBannerManager is null, should call init first.");
            return 0.0f;
        }
        return bannerManager.getBannerHeight();
    }

    public float getBannerHeightInPixels() {
        if (bannerManager == null) {
            LogTool.e(Tag, "getBannerHeightInPixels failed, mBannerManager is null, should call init first.");
            return 0.0f;
        }
        return bannerManager.getBannerHeightInPixels();
    }

    public AdBannerManager getBannerManager() {
        return bannerManager;
    }

    public String getChannel() {
        return ZenApp.INSTANCE.getChannel();
    }

    /**
     * Prefers the application context because it outlives activities; falls back to the main
     * activity, and returns null when neither has been set.
     */
    public Context getContext() {
        if (application != null) {
            return application;
        }
        Activity activity = mainActivityRef.get();
        if (activity != null) {
            return activity;
        }

        return null;
    }

    /**
     * Tries the lifecycle listener's current activity first and the remembered main activity
     * second, returning the first that is still alive, or null if neither is.
     */
    public Activity getCurrentActivity() {
        Activity activity = activityLifecycleListener.getCurrentActivity();
        if (isActivityAlive(activity)) {
            return activity;
        }
        activity = mainActivityRef.get();
        if (isActivityAlive(activity)) {
            return activity;
        }
        return null;
    }

    /**
     * Declares the tracking module as a dependency, which the setup here needs for the
     * advertising-id log line and for registering tracking providers.
     */
    @Override
    public List<Class<? extends SDKModule>> getDependencies() {

        List<Class<? extends SDKModule>> modules = new ArrayList<>();
        modules.add(TKManager.class);
        return modules;
    }

    /**
     * Runs synchronously on the caller thread; a null type or slot, or a type with no registered
     * manager, yields 0 rather than an exception.
     */
    public float getEcpm(String adType, String slot) {
        if (adType == null || slot == null) {
            LogTool.e(Tag, "getEcpm, failed to get due to invalid input.");
            return 0.0f;
        }

        AdDebugProvider pm = placementManagers.get(adType);
        if (pm == null) {
            LogTool.e(Tag, "getEcpm, failed to get adManager for type: " + adType);
            return 0.0f;
        }
        return pm.getEcpm(slot);
    }

    public float getInterstitialEcpm(String slot) {
        return getEcpm(AD_TYPE_INTERSTITIAL, slot);
    }

    public AdInterstitialManager getInterstitialManager() {
        return interstitialManager;
    }

    @Override
    public SDKModule.ModuleType getModuleType() {
        return SDKModule.ModuleType.ZENAd;
    }

    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }

    public AdMrecManager getMrecManager() {
        return mrecManager;
    }

    public AdNativeManager getNativeManager() {
        return nativeManager;
    }

    public AdPartnerManager getPartnerManager() {
        return partnerManager;
    }

    public AdDebugProvider getPlacementManagerByType(String adType) {
        return placementManagers.get(adType);
    }

    public float getPredefinedBannerHeightInPixels() {
        if (bannerManager == null) {
            LogTool.e(Tag, "getPredefinedBannerHeightInPixels failed, mBannerManager is null, should call init first.");
            return 0.0f;
        }
        return bannerManager.getPredefinedBannerHeightInPixels();
    }

    public int getQualityLevel() {
        return AdQualityManager.getInstance().getQualityLevel();
    }

    public float getRewardedVideoEcpm(String slot) {
        return getEcpm(AD_TYPE_REWARDED_VIDEO, slot);
    }

    public AdRewardedVideoManager getRewardedVideoManager() {
        return rewardedVideoManager;
    }

    /**
     * Goes through the chosen storage provider and uses the application held by the core app
     * object, not this class's application field.
     */
    public SharedPreferences getSharedPreferences(String name) {
        return storageProvider.getPreferences(name, ZenApp.INSTANCE.getApplication());
    }

    /**
     * Unlike getCurrentActivity, returns the listener's activity without checking that it is alive
     * or falling back to the main activity.
     */
    public Activity getTopActivity() {
        return activityLifecycleListener.getCurrentActivity();
    }

    public String getUserId() {
        return ZenRuntimeProperties.getUserId();
    }

    /**
     * Answers synchronously on the caller thread; null input or a type without a manager returns
     * false, so before setup every query reports no ad.
     */
    public boolean hasAd(String adType, String slot) {
        if (adType == null || slot == null) {
            LogTool.e(Tag, "hasAd failed, due to invalid input");
            return false;
        }

        AdDebugProvider manager = placementManagers.get(adType);
        if (manager == null) {
            LogTool.e(Tag, "Check has ad failed, " + adType + "Manager is null, should call init first.");
            return false;
        }

        return manager.hasAd(slot);
    }

    public boolean hasAppOpen(String slot) {
        return hasAd(AD_TYPE_APPOPEN, slot);
    }

    public boolean hasInterstitial(String slot) {
        return hasAd(AD_TYPE_INTERSTITIAL, slot);
    }

    /**
     * Native and MREC availability is checked only for the default slot constant, since those
     * types take no slot argument here.
     */
    public boolean hasMrecAd() {
        return hasAd(AD_TYPE_MREC, AdConstant.AD_PLACEMENT_SLOT_DEFAULT);
    }

    public boolean hasNativeAd() {
        return hasAd(AD_TYPE_NATIVE, AdConstant.AD_PLACEMENT_SLOT_DEFAULT);
    }

    public boolean hasRewardedVideo(String slot) {
        return hasAd(AD_TYPE_REWARDED_VIDEO, slot);
    }

    /**
     * Requires both initialized and a banner manager; hideMrec below checks only that its manager
     * exists.
     */
    public void hideBanner() {
        workerHandler.post(() -> {
            if (!initialized || bannerManager == null) {
                LogTool.e(Tag, "hideBanner failed, should call init first");
                return;
            }

            bannerManager.hideBanner();
            LogTool.d(Tag, "hideBanner");
        });
    }

    public void hideMrec() {
        workerHandler.post(() -> {
            if (mrecManager != null) {
                mrecManager.hideMrec();
            }
        });
    }

    public void hideNative() {
        workerHandler.post(() -> {
            if (!initialized || nativeManager == null) {
                LogTool.e(Tag, "hideNative failed, should call init first");
                return;
            }

            nativeManager.hideNative();
            LogTool.d(Tag, "hideNative");
        });
    }

    /**
     * Activity-stage setup, called per created activity but doing its heavy work once; the
     * activity reference itself is updated every time.
     */
    @Override
    public void initOnActivityCreated(Activity activity) {
        // The lock makes the check and set of activityInitialized atomic, so two concurrent calls
        // cannot both pass to the posted setup.
        synchronized (this) {
            mainActivityRef = new WeakReference<>(activity);

            if (activityInitialized) {
                LogTool.d(Tag, "initOnActivityCreated, update activity reference and skip repeated initialization.");
                return;
            }

            activityInitialized = true;
        }

        // Posted after the application-stage task when initOnApplicationCreated ran first, so the
        // type managers exist when initManagersAndGetDelay uses them.
        workerHandler.post(() -> {
            LogTool.d(Tag, "initOnMainActivityCreated: %s", activity);
            long initStart = System.currentTimeMillis();

            // Partners are initialized before any type manager is given the config, so managers
            // start with their partner instances available.
            partnerManager.initManager(application);

            // Stays 0 when no type is enabled, in which case the timer is scheduled without delay
            // and the managers are not initialized with the config.
            long startTimerDelay = 0;

            if (isAdEnabled()) {
                startTimerDelay = initManagersAndGetDelay(AdConfigManager.getInstance());
            }

            // Example: app-open init succeeds, has placements and is enabled, so the delay is
            // 10000 ms; interstitial and rewarded video receive the same first-cache delay, and
            // the timer's first round starts after it.
            workerHandler.postDelayed(this::startAdTimer, startTimerDelay);

            long initDoneTime = System.currentTimeMillis();
            LogTool.i(Tag, "AdManager init succeed in channel: %s isProduction: %s time used: %d ms",
                    getChannel(), String.valueOf(AdManager.isProduction()), initDoneTime - initStart);
        });
    }

    /**
     * Application-stage setup: registers lifecycle hooks on the calling thread, then builds the
     * rest of the module in one worker task that ends by setting initialized.
     */
    @Override
    public void initOnApplicationCreated(Application application) {
        super.initOnApplicationCreated(application);

        this.application = application;
        // Registered before the worker task so the listener sees every activity from the start and
        // getCurrentActivity can rely on it.
        application.registerActivityLifecycleCallbacks(activityLifecycleListener);

        // Observing the process lifecycle drives appActive through onForeground and onBackground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        workerHandler.post(() -> {
            final String version = ZenApp.getSdkVersion();
            final int osVersion = Build.VERSION.SDK_INT;
            final String model = Build.DEVICE;
            final boolean isProduction = ZenApp.INSTANCE.isProduction();
            LogTool.i(Tag, "Init ZenAd... Version : " + version + ", osVersion: " + osVersion
                    + ", device: " + model + ", isProduction : " + isProduction + ", advertisingId : "
                    + TKManager.getInstance().getAdvertisingId() + ", isLimitedAdTrackingEnabled: "
                    + TKManager.getInstance().getIsLimitAdTrackingEnabled() + ", in channel: " + getChannel());

            // Created before the eCPM floor manager and the banner, native and MREC managers,
            // which all take it in their setup below.
            localSettings = application.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE);

            // The partner manager becomes the creator of ad instances, so it must be set before
            // any type manager builds instances.
            AdInstanceCreator.setInstanceCreator(partnerManager);

            LogTool.d(Tag, "Ad Config manager init...");
            // The quality level is set from the core app before config init, so config-driven
            // setup reads the app's level.
            AdQualityManager.getInstance().setQualityLevel(ZenApp.INSTANCE.getQualityLevel());
            AdConfigManager.getInstance().init(application);

            LogTool.d(Tag, "Dynamic Floor Manager init...");
            AdDynamicFloorManager.initialize(application);

            LogTool.d(Tag, "eCPM Floor Manager init...");
            AdEcpmFloorManager.getInstance().initialize(this.localSettings);

            LogTool.d(Tag, "Show Rate Manager init...");
            AdShowRateManager.initialize(application);

            LogTool.d(Tag, "create ad type managers...");
            // Managers are created only after config, dynamic floor, eCPM floor and show-rate
            // setup have run on this thread.
            appOpenManager = new AppOpenManager(application);
            interstitialManager = new AdInterstitialManager(application);
            rewardedVideoManager = new AdRewardedVideoManager(application);
            bannerManager = new AdBannerManager(localSettings);
            nativeManager = new AdNativeManager(localSettings);
            mrecManager = new AdMrecManager(localSettings);

            // The map keys must match the AD_TYPE constants, since every public lookup by adType
            // goes through this map.
            placementManagers.put(AD_TYPE_APPOPEN, appOpenManager);
            placementManagers.put(AD_TYPE_INTERSTITIAL, interstitialManager);
            placementManagers.put(AD_TYPE_REWARDED_VIDEO, rewardedVideoManager);
            placementManagers.put(AD_TYPE_BANNER, bannerManager);
            placementManagers.put(AD_TYPE_NATIVE, nativeManager);
            placementManagers.put(AD_TYPE_MREC, mrecManager);
            // Runs right after registration so setAutoCache values stored before the managers
            // existed are applied to them.
            applyAutoCacheOverrides();
            LogTool.d(Tag, "Ad managers all registered.");

            // Uses the provider list from the config initialized above, so it must stay after
            // AdConfigManager.init.
            registerTrackingProviders(AdConfigManager.getInstance().getTrackingProviders());

            // This provider is registered on every init, whether or not the config list names it.
            TKManager.getInstance().registerProvider(new TKProviderAdsHTTP());

            LogTool.d(Tag,"Register all ad partners...");

            // Set last, so show and load tasks posted after this one see every manager and tracker
            // in place.
            initialized = true;

            LogTool.i(Tag, "AdManager init done.");
        });
    }

    /**
     * True if any of the six types reports enabled; before setup no managers exist, so the answer
     * is false.
     */
    public boolean isAdEnabled() {
        final String[] ADTYPES = {AD_TYPE_BANNER, AD_TYPE_APPOPEN, AD_TYPE_INTERSTITIAL, AD_TYPE_REWARDED_VIDEO, AD_TYPE_NATIVE, AD_TYPE_MREC};
        for (int i = 0; i < ADTYPES.length; i++) {
            if (isAdTypeEnabled(ADTYPES[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * False for a type with no manager; the slot is passed to the manager as is.
     */
    public boolean isAdLoading(String adType, String slot) {
        AdDebugProvider manager = placementManagers.get(adType);
        if (manager == null) {
            return false;
        }

        return manager.isAdLoading(slot);
    }

    /**
     * Returns false, meaning not empty, when no manager exists for the type, so callers cannot
     * tell a missing manager from a non-empty one by this result.
     */
    public boolean isAdTypeEmpty(String adType) {
        AdDebugProvider pm = placementManagers.get(adType);
        if (pm == null) {
            LogTool.e(Tag, "isAdTypeEmpty: " + adType + " error, no placement manager exist.");
            return false;
        }

        return pm.isEmpty();
    }

    /**
     * The banner branch reads the field directly; it refers to the same object registered under
     * the banner key, so both paths give the same answer once setup has run.
     */
    public boolean isAdTypeEnabled(String adType) {
        if (AD_TYPE_BANNER.equals(adType)) {
            return bannerManager != null && bannerManager.isEnabled();
        }

        AdDebugProvider pm = placementManagers.get(adType);

        return pm != null && pm.isEnabled();
    }

    public boolean isAdTypeInitialized(String adType) {
        if (AD_TYPE_BANNER.equals(adType)) {
            return bannerManager != null && bannerManager.isInitialized();
        }

        AdDebugProvider pm = placementManagers.get(adType);
        return pm != null && pm.isInitialized();
    }

    public boolean isAppActive() {
        return appActive;
    }

    public boolean isAppOpenEnabled(String slot) {
        return isSlotEnabled(AD_TYPE_APPOPEN, slot);
    }

    /**
     * Resolution order: native asks its manager, or true while it is null; types other than the
     * three supported ones return true; then a stored override wins; then the manager; and true
     * when the manager is missing. Example: setAutoCache("interstitial", false) before setup makes
     * this return false even though no manager exists yet.
     */
    public boolean isAutoCacheEnabled(String adType) {
        if (AD_TYPE_NATIVE.equals(adType)) {
            return nativeManager == null || nativeManager.isAutoCacheEnabled();
        }

        if (!isSupportedAdType(adType)) {
            return true;
        }

        Boolean cachedValue = autoCacheOverrides.get(adType);
        if (cachedValue != null) {
            return cachedValue;
        }

        AdDebugProvider manager = placementManagers.get(adType);
        if (manager == null) {
            return true;
        }

        return manager.isAutoCacheEnabled();
    }

    public boolean isBannerShowing() {
        return bannerManager != null && bannerManager.isShowing();
    }

    public boolean isBannerShown() {
        return bannerManager != null && bannerManager.isShown();
    }

    public boolean isInterstitialAutoCacheEnabled() {
        return isAutoCacheEnabled(AD_TYPE_INTERSTITIAL);
    }

    public boolean isInterstitialEnabled(String slot) {
        return isSlotEnabled(AD_TYPE_INTERSTITIAL, slot);
    }

    public boolean isInterstitialLoading(String slot) {
        return isAdLoading(AD_TYPE_INTERSTITIAL, slot);
    }

    public boolean isMrecShowing() {
        return mrecManager != null && mrecManager.isShowing();
    }
    public boolean isMrecShown() { return mrecManager != null && mrecManager.getIsShown();}

    public boolean isNativeShowing() {
        return nativeManager != null && nativeManager.isShowing();
    }

    public boolean isNativeShown() { return nativeManager != null && nativeManager.getIsShown();}
    /**
     * Ready only after the application-stage task has run and the application was stored;
     * setQualityLevel uses this to decide whether to re-init partners.
     */
    @Override
    public boolean isReady() {
        return initialized && application != null;
    }

    public boolean isRewardedVideoAutoCacheEnabled() {
        return isAutoCacheEnabled(AD_TYPE_REWARDED_VIDEO);
    }

    public boolean isRewardedVideoEnabled(String slot) {
        return isSlotEnabled(AD_TYPE_REWARDED_VIDEO, slot);
    }

    public boolean isRewardedVideoLoading(String slot) {
        return isAdLoading(AD_TYPE_REWARDED_VIDEO, slot);
    }

    /**
     * Scans every registered manager and reports true if any type currently shows an ad; false
     * before setup.
     */
    public boolean isShowing() {
        for (AdDebugProvider pm : placementManagers.values()) {
            if (pm.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous per-slot check; a type with no manager is logged and treated as disabled.
     */
    public boolean isSlotEnabled(String adType, String slot) {
        final AdDebugProvider manager = placementManagers.get(adType);
        if (manager == null) {
            LogTool.e(Tag, "Check ad enabled failed "
                    + adType + " : " + slot
                    + ", no valid manager exist, should call init first.");
            return false;
        }

        return manager.isPlacementEnabled(slot);
    }

    /**
     * Loads the alternative provider class by name and instantiates it by reflection; when the
     * class is absent or cannot be created, the default provider set in the field stays in use.
     */
    public final void setupStorageProvider() {
        try {
            Class<?>  storageClass = Class.forName("com.velsavan.core.storage.SharedPreferencesProviderMMKV");
            storageProvider = (SharedPreferencesProvider) storageClass.newInstance();

            LogTool.i(Tag, "setupStorageProvider " );

        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ignored) {
            LogTool.d(Tag, "setupStorageProvider, create class instance failed: %s, use standard storage.", "com.velsavan.core.storage.SharedPreferencesProviderMMKV");
        }
    }

    /**
     * The main activity reference is updated on the caller thread only for a live activity, while
     * native and MREC managers are told about every resume on the worker thread.
     */
    public void onActivityResumedForAds(Activity activity) {
        if (isActivityAlive(activity)) {
            mainActivityRef = new WeakReference<>(activity);
        }

        workerHandler.post(() -> {
            if (nativeManager != null) {
                nativeManager.onActivityResumed(activity);
            }
            if (mrecManager != null) {
                mrecManager.onActivityResumed(activity);
            }
        });
    }

    /**
     * Parameter and initialized checks run inside the posted task so they see the state left by
     * earlier setup tasks; on invalid input or an unknown type the callback, if given, receives
     * the invalid-state error code.
     */
    public void loadAd(String adType, String slot, AdLoadCallback callback) {
        workerHandler.post(() -> {
            if (!validateLoadParameters(adType, slot)) {
                if (callback != null) {
                    callback.onLoadFailed(AdError.ERROR_CODE_INVALID_STATE,
                            "Invalid parameters: adType=" + adType + ", slot=" + slot);
                }
                return;
            }

            AdDebugProvider manager = placementManagers.get(adType);
            if (manager != null) {
                manager.loadManually(slot, callback);
            } else {
                LogTool.e(Tag, "Manual load failed: no manager found for adType=" + adType);
                if (callback != null) {
                    callback.onLoadFailed(AdError.ERROR_CODE_INVALID_STATE,
                            "No manager found for adType: " + adType);
                }
            }
        });
    }

    public void loadInterstitial(String adUnitId, AdLoadCallback callback) {
        loadAd(AD_TYPE_INTERSTITIAL, adUnitId, callback);
    }

    public void loadRewardedVideo(String adUnitId, AdLoadCallback callback) {
        loadAd(AD_TYPE_REWARDED_VIDEO, adUnitId, callback);
    }

    /**
     * Runs on ON_STOP for the whole process; the state change itself is posted to the worker
     * thread.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        LogTool.i(Tag, "AdManager received application onBackground, stopAdOperation");

        workerHandler.post(() -> {
            // With appActive false the next timer tick ends the loop and sends the stop event, and
            // the app-open polling loop ends at its next check.
            appActive = false;
            // Banner auto refresh is stopped only when the banner type is enabled; native and MREC
            // managers are always notified.
            if (bannerManager != null && bannerManager.isEnabled()) {
                bannerManager.stopAutoRefresh();
            }
            if (nativeManager != null) {
                nativeManager.onEnterBackground();
            }
            if (mrecManager != null) {
                mrecManager.onEnterBackground();
            }
        });
    }

    public void onActivityPausedForAds(Activity activity) {
        workerHandler.post(() -> {
            if (nativeManager != null) {
                nativeManager.onActivityPaused(activity);
            }
        });
    }

    /**
     * appActive is set on the worker thread before startAdOperation queues its own task, so that
     * task and the timer it restarts see the app as active.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        LogTool.i(Tag, "AdManager received application onForeground, startAdOperation");
        workerHandler.post(() -> {
            appActive = true;
            startAdOperation();
        });
    }

    public void setAdjustId(String adjustId) {
        LogTool.i(Tag, "setAdjustId: " + adjustId);
        ZenRuntimeProperties.setAdjustId(adjustId);
    }

    public void setAppOpenEnabled(String slot, boolean enabled) {
        setSlotEnabled(AD_TYPE_APPOPEN, slot, enabled);
    }

    /**
     * Only app-open, interstitial and rewarded video accept overrides. The value is stored at once
     * on the caller thread, so isAutoCacheEnabled reflects it before the posted task reaches the
     * manager; without a manager the stored value waits for applyAutoCacheOverrides.
     */
    public void setAutoCache(String adType, boolean enabled) {
        if (!isSupportedAdType(adType)) {
            LogTool.e(Tag, "setAutoCache ignored: unsupported adType=" + adType);
            return;
        }

        autoCacheOverrides.put(adType, enabled);
        workerHandler.post(() -> {
            AdDebugProvider manager = placementManagers.get(adType);
            if (manager == null) {
                LogTool.i(Tag, "setAutoCache saved before manager ready: adType=" + adType + ", enabled=" + enabled);
                return;
            }

            manager.setAutoCacheEnabled(enabled);
        });
    }

    @Deprecated
    public void setChannel(String channel) {
        LogTool.i(Tag, "setChannel will no longer be existed in AdManager, use ZenApp.INSTANCE.setChannel: " + channel);
        ZenApp.INSTANCE.setChannel(channel);
    }

    public void setInterstitialAutoCache(boolean enabled) {
        setAutoCache(AD_TYPE_INTERSTITIAL, enabled);
    }

    public void setInterstitialEnabled(String slot, boolean enabled) {
        setSlotEnabled(AD_TYPE_INTERSTITIAL, slot, enabled);
    }

    public void setMuted(boolean muted) {
        partnerManager.setMuted(muted);
    }

    /**
     * Compares the level read before and after setting it, so a call that leaves the stored level
     * unchanged does nothing more; a real change re-inits partners and re-checks interstitial,
     * rewarded and bidding caches only when the module is ready.
     */
    public void setQualityLevel(int qualityLevel) {
        int oldLevel = AdQualityManager.getInstance().getQualityLevel();
        AdQualityManager.getInstance().setQualityLevel(qualityLevel);
        int newLevel = AdQualityManager.getInstance().getQualityLevel();
        if (oldLevel != newLevel) {
            LogTool.i(Tag, "setQualityLevel " + oldLevel + " -> " + newLevel);

            if (isReady()) {
                // reinitialize partners and recheck caches.
                workerHandler.post(() -> {
                    partnerManager.initPartners(application, AdConfigManager.getInstance());

                    if (interstitialManager != null) {
                        interstitialManager.checkCacheWithTimer();
                    }

                    if (rewardedVideoManager != null) {
                        rewardedVideoManager.checkCacheWithTimer();
                    }

                    BiddingManager.getInstance().checkCacheWithTimer();
                });
            }
        }
    }

    public void setRewardedVideoAutoCache(boolean enabled) {
        setAutoCache(AD_TYPE_REWARDED_VIDEO, enabled);
    }

    public void setRewardedVideoEnabled(String slot, boolean enabled) {
        setSlotEnabled(AD_TYPE_REWARDED_VIDEO, slot, enabled);
    }

    /**
     * The change is applied on the worker thread; a type without a manager is logged and the call
     * has no effect.
     */
    public void setSlotEnabled(String adType, String slot, boolean enabled) {
        workerHandler.post(() -> {
            final AdDebugProvider manager = placementManagers.get(adType);
            if (manager == null) {
                LogTool.e(Tag, "Set ad enabled failed "
                        + adType + " : " + slot
                        + ", no valid manager exist, should call init first.");
                return;
            }

            manager.setPlacementEnabled(slot, enabled);
        });
    }

    public void setUserId(String userId) {
        LogTool.i(Tag, "setUserId: " + userId);
        ZenRuntimeProperties.setUserId(userId);
    }

    public void shareLog(Activity activity) {
        LogTool.shareLog(activity);
    }

    /**
     * A zero timeout makes the polling runnable skip waiting and go straight to showAdInternal.
     */
    public void showAppOpen(String slot, String adID) {
        showAppOpenWithTimeout(slot, adID, 0.0f, null);
    }

    public void showAppOpen(String slot, String adID, Activity activity) {
        showAppOpenWithTimeout(slot, adID, 0.0f, activity);
    }

    public void showAppOpenWithTimeout(final String slot, final String adID, final float timeout) {
        showAppOpenWithTimeout(slot, adID, timeout, null);
    }

    /**
     * Timeout is in seconds and capped at 10. Polling runs on a new handler on the SDK looper,
     * re-checking every 200 ms for a ready app-open ad while the app is active. Example: timeout 3
     * checks at about 0, 200, 400 ms and so on until an ad is ready or 3000 ms have passed since
     * the first run.
     */
    public void showAppOpenWithTimeout(final String slot, final String adID, final float timeout, Activity activity) {
        // Read on the caller thread; the flag is set inside the polling runnable, so it only
        // blocks calls made after the loop has started waiting.
        if (appOpenShowing) {
            LogTool.e(Tag, "Last app open ad is still trying to show... this showAppOpenWithTimeout invoke will be ignored.");
            return;
        }

        // Each call creates its own handler; appOpenHandler only tracks the latest loop and is
        // cleared when that loop ends.
        final Handler pollHandler = new Handler(ZenApp.INSTANCE.getSDKLooper());
        appOpenHandler = pollHandler;
        pollHandler.post(new Runnable() {
            // 开始等待的时间，重试时保持不变
            private final long startTime = Calendar.getInstance().getTimeInMillis();

            public void run() {

                // Returns without touching appOpenShowing or appOpenHandler when setup has not
                // finished.
                if (!initialized) {
                        LogTool.e(Tag, "showAppOpenWithTimeout failed, AdManager is not yet initialized.");
                    return;
                }

                // Within two seconds of the last show the attempt is rejected, an appOpen_show
                // event with result=false is tracked, and the loop state is cleared.
                if (isShowTooFrequent()) {
                    LogTool.e(Tag, "Request show ad too frequently, 2s interval. Try again later.");
                    new AdTracker("appOpen_show").
                            addProperty("result", false).
                            addProperty("slot", slot).
                            addProperty("reason", "Request show too frequently.").
                            addProperty("qualityLevel", AdQualityManager.getInstance().getQualityLevel()).
                            send();
                    appOpenHandler = null;
                    appOpenShowing = false;
                    return;
                }

                // Example: a timeout of 25 becomes 10, giving at most 10000 ms of polling.
                float remainingTime = timeout;
                if (remainingTime > 10.0f) {
                    remainingTime = 10.0f;
                }

                // With no waiting time the show goes through showAdInternal, which applies its own
                // initialized, showing and throttle checks.
                if (remainingTime == 0.0f) {
                    showAdInternal(AD_TYPE_APPOPEN, slot, adID, activity);
                    return;
                }

                LogTool.v(Tag, "App open ad try showing loop: " + (Calendar.getInstance().getTimeInMillis() - lastShowTime) + ", lastTryToShowTime : " + lastShowTime);

                // Set before the first check and kept across re-posts, so the flag stays true for
                // the whole waiting period.
                appOpenShowing = true;
                // The body runs at most once per invocation because both branches return; the
                // while acts as a condition re-evaluated each time the runnable is re-posted, and
                // startTime stays fixed across those runs.
                while (Calendar.getInstance().getTimeInMillis() - startTime < remainingTime * 1000.0f && appActive) {
                    // An ad is shown only when the app-open type is enabled and the manager
                    // reports a ready ad for this slot on the ad thread.
                    if (isAdTypeEnabled(AD_TYPE_APPOPEN) && appOpenManager != null && appOpenManager.hasRuntimeReadyAdOnAdThread(slot)) {
                        showAdInternal(AD_TYPE_APPOPEN, slot, adID, activity);
                        appOpenHandler = null;
                        appOpenShowing = false;
                        return;
                    }

                    // Re-posting the same runnable instance keeps its startTime, so the elapsed
                    // time is measured from the first attempt.
                    pollHandler.postDelayed(this, 200);
                    return;
                }

                // Reached when the wait has expired or the app went to the background: no ad is
                // shown and the loop state is cleared.
                appOpenHandler = null;
                appOpenShowing = false;
            }
        });
    }

    /**
     * Uses offset 0 and the remembered main activity, which may be null if no activity has been
     * created yet.
     */
    public void showBanner() {
        showBanner(0, getActivity());
    }

    public void showBanner(int showOffset) {
        showBanner(showOffset, getActivity());
    }

    /**
     * setAdTypeEnabled posts its own task, so enabling the banner type runs after this task's
     * showBanner call has finished.
     */
    public void showBanner(final int showOffset, Activity activity) {
        workerHandler.post(() -> {
            if (bannerManager == null) {
                LogTool.e(Tag, "showBanner failed, mBannerManager is null, should call init first");
                return;
            }

            setAdTypeEnabled(AD_TYPE_BANNER, true);

            bannerManager.showBanner(showOffset, activity);
            LogTool.d(Tag, "showBanner: %d", showOffset);
        });
    }

    /**
     * The checks run on the caller thread; starting the block-partner screen then goes through the
     * activity's UI thread.
     */
    public void showBlockPartner(Activity activity) {
        if (!initialized || activity == null) {
            LogTool.e(Tag, "showBlockPartner failed, should call init first");
            return;
        }

        activity.runOnUiThread(() -> {
            Intent mIntent = new Intent(activity, BlockPartnerActivity.class);
            activity.startActivity(mIntent);
        });
    }

    public void showCrossPromoteAd() {
        workerHandler.post(() -> CrossPromoteManager.getInstance().showCrossPromoteAd());
    }

    /**
     * Hops from the worker thread to the activity's UI thread before starting the debug screen, so
     * it opens after earlier queued worker tasks.
     */
    @Override
    public void showDebugView(Activity activity) {
        workerHandler.post(() -> activity.runOnUiThread(() -> {
            Intent mIntent = new Intent(activity, ZenAdDebugActivity.class);
            activity.startActivity(mIntent);
        }));
    }

    /**
     * Builds a debug list of app-open, interstitial and rewarded groups whose dynamic floor config
     * is enabled. Order: a title section, then per type a section with its group count followed by
     * one item per group; finally a total inserted at index 1 or, when none are found, a hint at
     * the end. Example: two interstitial groups and one rewarded group give title, total 3,
     * interstitial section (2), two items, rewarded section (1), one item.
     */
    public void showDynamicFloorDebugView(Activity activity) {
        workerHandler.post(() -> activity.runOnUiThread(() -> {

            List<ListItem> items = new ArrayList<>();

            // 添加标题
            items.add(new SectionItem("动态底价配置"));

            // 遍历开屏、插屏和激励视频广告类型
            String[] adTypes = {
                    AD_TYPE_APPOPEN,
                    AD_TYPE_INTERSTITIAL,
                    AD_TYPE_REWARDED_VIDEO
            };

            int totalEnabledDynamicFloorCount = 0;

            for (String adType : adTypes) {
                AdDebugProvider manager = getPlacementManagerByType(adType);
                // Types without a manager or placement array are skipped, and null placements and
                // groups without an enabled config are ignored below.
                if (manager == null || manager.getPlacementsArray() == null) {
                    continue;
                }

                List<AdInstanceGroup> enabledGroups = new ArrayList<>();

                // 收集此类型所有启用动态底价的Group
                for (Placement placement : manager.getPlacementsArray()) {
                    if (placement == null) {
                        continue;
                    }

                    for (AdInstanceGroup group : placement.getAdInstanceGroups()) {
                        if (group != null &&
                                group.getAdunitGroup() != null &&
                                group.getAdunitGroup().dynamicFloorConfig != null &&
                                group.getAdunitGroup().dynamicFloorConfig.getEnabled()) {

                            enabledGroups.add(group);
                            totalEnabledDynamicFloorCount++;
                        }
                    }
                }

                // 如果该类型有启用动态底价的Group，添加到列表
                if (!enabledGroups.isEmpty()) {
                    items.add(new SectionItem(String.format("%s (%d个Group)", adType, enabledGroups.size())));

                    for (AdInstanceGroup group : enabledGroups) {
                        items.add(new DynamicFloorListItem(group));
                    }
                }
            }

            // 添加总计信息
            if (totalEnabledDynamicFloorCount == 0) {
                items.add(new BasicInfoItem("提示", "当前没有启用动态底价的AdInstanceGroup", BasicInfoItem.BasicInfoStyle.SubTitle));
            } else {
                // Index 1 places the total right after the title section and ahead of the per-type
                // sections.
                items.add(1, new BasicInfoItem("总计", String.format("共%d个启用动态底价的Group", totalEnabledDynamicFloorCount)));
            }

            // 启动统一列表Activity
            ZenCommonListActivity.startCommonListActivity(items, "动态底价调试", activity);

        }));
    }

    /**
     * Passing a null activity leaves the choice of activity to the type manager's show call.
     */
    public void showInterstitial(String slot, String keyword) {
        showAdInternal(AD_TYPE_INTERSTITIAL, slot, keyword, null);
    }

    public void showInterstitial(String slot, String keyword, Activity activity) {
        showAdInternal(AD_TYPE_INTERSTITIAL, slot, keyword, activity);
    }

    /**
     * The target activity is resolved on the caller thread before the task is posted.
     */
    public void showMrecTopPopup(int topOffset) {
        showMrecTopPopup(topOffset, getCurrentActivity());
    }

    public void showMrecTopPopup(int topOffset, Activity activity) {
        workerHandler.post(() -> {
            if (mrecManager == null) {
                LogTool.e(Tag, "showMrecTopPopup failed, manager is null");
                return;
            }

            // The MREC manager is enabled directly, whereas the native path goes through
            // setAdTypeEnabled and its partner and manager re-init.
            mrecManager.setEnabled(true);
            mrecManager.showMrecTopPopup(topOffset, activity);
        });
    }

    public void showNativeTopPopup(int topOffset) {
        showNativeTopPopup(topOffset, getCurrentActivity());
    }

    public void showNativeTopPopup(final int showOffset, Activity activity) {
        workerHandler.post(() -> {
            if (nativeManager == null) {
                LogTool.e(Tag, "showNativeTopPopup failed, mNativeManager is null, should call init first");
                return;
            }

            setAdTypeEnabled(AD_TYPE_NATIVE, true);

            nativeManager.showNativeTopPopup(showOffset, activity);
            LogTool.d(Tag, "showNativeTopPopup: %d", showOffset);
        });
    }

    public void showRewardedVideo(String slot, String keyword) {
        showAdInternal(AD_TYPE_REWARDED_VIDEO, slot, keyword, null);
    }

    public void showRewardedVideo(String slot, String keyword, Activity activity) {
        showAdInternal(AD_TYPE_REWARDED_VIDEO, slot, keyword, activity);
    }

    /**
     * On the worker thread: requires setup, a non-null type and a registered manager. Enabling
     * re-inits partners and every type manager with the config on each call; disabling only clears
     * the manager's enabled flag.
     */
    public void setAdTypeEnabled(String adType, boolean enabled) {
        workerHandler.post(() -> {
        if (!initialized) {
            LogTool.e(Tag, "setAdTypeEnabled failed, should call init first.");
            return;
        }

        if (adType == null) {
            LogTool.e(Tag, "setAdTypeEnabled failed, invalid input adType.");
            return;
        }

        AdDebugProvider manager = placementManagers.get(adType);

        if (manager == null) {
            LogTool.e(Tag, "setAdTypeEnabled failed, can not find adType manager for " + adType);
            return;
        }

        if (enabled) {
            partnerManager.initManager(ZenApp.INSTANCE.getApplication());
            partnerManager.ensurePartnersInitialized();

            // The returned first-cache delay is not used here; the timer keeps its current
            // schedule.
            initManagersAndGetDelay(AdConfigManager.getInstance());

            LogTool.d(Tag, "setAdTypeEnabled: %s %s, initManager", adType, Boolean.toString(enabled));
        }

        manager.setEnabled(enabled);
        });
    }

    /**
     * Run on foreground: caches app-open only when it is enabled and auto-caching, restarts banner
     * refresh when enabled, notifies native and MREC managers, then restarts the timer loop.
     */
    public void startAdOperation() {
        workerHandler.post(new Runnable() {
            public void run() {
                if (appOpenManager != null && appOpenManager.isEnabled() && appOpenManager.isAutoCacheEnabled()) {
                    appOpenManager.cache();
                }
                if (bannerManager != null && bannerManager.isEnabled()) {
                    bannerManager.startAutoRefresh();
                }
                if (nativeManager != null) {
                    nativeManager.onEnterForeground();
                }
                if (mrecManager != null) {
                    mrecManager.onEnterForeground();
                }

                // Restarting here replaces any loop left from a previous foreground period rather
                // than adding a second one.
                startAdTimer();
            }
        });
    }

    /**
     * Starts the repeating cache loop on a fresh handler; each tick checks appActive, sends start
     * or stop events on transitions, runs the cache checks and re-posts itself.
     */
    public void startAdTimer() {

        // Clearing the old handler's queue stops the previous loop, so repeated starts do not
        // multiply the tick rate.
        if (adTimerHandler != null) {
            adTimerHandler.removeCallbacksAndMessages(null);
        }
        // The runnable captures this local handler, so it always re-posts to its own handler even
        // after adTimerHandler has been replaced.
        Handler timerHandler = new Handler(ZenApp.INSTANCE.getSDKLooper());
        adTimerHandler = timerHandler;
        timerHandler.post(new Runnable() {
            public void run() {

                // The loop ends here by not re-posting; the stop event is sent only if the loop
                // had been running.
                if (!appActive) {
                    if (timerRunning) {
                        timerRunning = false;
                        new AdTracker("ad_timer_stopped").send();
                    }

                    LogTool.e(Tag, "Timer is stopped.");
                    return;
                }

                // A start event is sent on each transition to running; only the first one of the
                // process carries result=true.
                if (!timerRunning) {
                    timerRunning = true;

                    AdTracker ad_timer_start = new AdTracker("ad_timer_start");
                    if (!timerStartReported) {
                        timerStartReported = true;
                        ad_timer_start.addProperty("result", true);
                    }

                    ad_timer_start.send();
                }

                if (appOpenManager != null) {
                    appOpenManager.checkCacheWithTimer();
                }
                if (interstitialManager != null) {
                    interstitialManager.checkCacheWithTimer();
                }
                if (rewardedVideoManager != null) {
                    rewardedVideoManager.checkCacheWithTimer();
                }
                // The banner manager's cache is called on every tick; any enabled check is left to
                // the manager itself.
                if (bannerManager != null) {
                    bannerManager.cache();
                }

                BiddingManager.getInstance().checkCacheWithTimer();

                // Re-posts to this loop's handler, so the next tick follows 15000 ms after this
                // one finishes.
                timerHandler.postDelayed(this, timerIntervalMs);
            }
        });
    }

    /**
     * Collects findings from the config and partner managers into one result object; this method
     * adds no checks of its own.
     */
    @Override
    public ZenModuleValidationResult validateModule() {

        ZenModuleValidationResult validationResult = new ZenModuleValidationResult();
        AdConfigManager.getInstance().validateModule(validationResult);
        partnerManager.validateModule(validationResult);

        return validationResult;
    }

    /**
     * On the worker thread the checks run in order: not initialized or no manager sends a failed
     * show event; an ad already showing for the type is ignored silently; a show within two
     * seconds of the last one is reported through the manager's show-failed path. Example: two
     * calls 1500 ms apart make the second one fail as too frequent.
     */
    public final void showAdInternal(String adType, final String slot, String keyword, Activity activity) {
        workerHandler.post(() -> {
                if (!initialized) {
                    LogTool.e(Tag, "show_" + adType + " failed, should call init first.");
                    new AdTracker(adType + "_show").
                            addProperty("result", false). // 该广告是否显示成功
                            addProperty("adType", adType). // 广告类型
                            addProperty("slot", slot). // 广告位
                            addProperty("customParams", keyword). // 自定义参数
                            addProperty("reason", "show_" + adType +" failed, should call init first.").
                            addProperty("qualityLevel", AdQualityManager.getInstance().getQualityLevel()).
                            send();
                    return;
                }

                AdDebugProvider manager = placementManagers.get(adType);
                if (manager == null) {
                    LogTool.e(Tag, "show_" + adType +" failed, " + adType + "Manager is null, should call init first.");
                    new AdTracker(adType + "_show").
                            addProperty("result", false). // 该广告是否显示成功
                            addProperty("adType", adType). // 广告类型
                            addProperty("slot", slot). // 广告位
                            addProperty("customParams", keyword). // 自定义参数
                            addProperty("reason", adType + "Manager is null, should call init first.").
                            addProperty("qualityLevel", AdQualityManager.getInstance().getQualityLevel()).
                            send();
                    return;
                }

                // Returns without a tracking event or failure callback, so listeners are not told
                // about this ignored request.
                if (manager.isShowing()) {
                    LogTool.w(Tag, "show_" + adType + " ignored, there is an ad showing.");
                    return;
                }

                if (isShowTooFrequent()) {
                    LogTool.e(Tag, "Request show ad too frequently, 2s interval. Try again later.");
                    manager.notifyAdShowFailed(slot,
                            null, "request ad show too frequently", keyword, activity);
                    return;
                }

                // Recorded before calling show, so even a show that later fails counts toward the
                // two-second throttle.
                lastShowTime = Calendar.getInstance().getTimeInMillis();

                manager.show(slot, keyword, activity);
        });
    }

    /**
     * Only IDs present in the name map are registered, each as a new instance created by
     * reflection; unknown IDs are skipped, a failing class is printed and skipped, and a repeated
     * ID registers another instance. The list must not be null, or the loop throws.
     */
    public void registerTrackingProviders(List<String> providerIDList) {

        Map<String, String> providerNameMap = new HashMap<String, String>();
        providerNameMap.put("adsHTTP", "com.velsavan.ad.tracking.TKProviderAdsHTTP");

        for (String ID : providerIDList) {
            if (!providerNameMap.containsKey(ID)) {
                continue;
            }

            String className = providerNameMap.get(ID);

            Class<TKProvider> tkProviderClass;
            try {
                tkProviderClass = (Class<TKProvider>) Class.forName(className);
                TKProvider tkProvider = tkProviderClass.newInstance();
                TKManager.getInstance().registerProvider(tkProvider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: lastShowTime 10000 and now 11500 gives 1500, under 2000, so the show is too
     * frequent; at 12000 it is allowed. With lastShowTime 0 any real clock value passes.
     */
    public final boolean isShowTooFrequent() {
        // 上次显示的时间比当前时间还大的时候，重置lastShowTime为0
        if (lastShowTime > Calendar.getInstance().getTimeInMillis()) {
            // A timestamp ahead of the clock, as after the clock is set back, would block shows
            // until the clock caught up; resetting to 0 lets the next show through.
            lastShowTime = 0;
        }

        // 距上次显示不足2秒视为过于频繁
        return Calendar.getInstance().getTimeInMillis() - lastShowTime < 2 * 1000;
    }

    /**
     * Initializes app-open first with no delay; only if that succeeds and app-open has placements
     * and is enabled do interstitial and rewarded video get a 10000 ms first-cache delay. Banner,
     * native and MREC always start with 0. Every manager field must be non-null, so this runs only
     * after the application-stage task.
     */
    public final long initManagersAndGetDelay(AdConfigManager configManager) {
        long firstCacheDelay = 0L;

        if (appOpenManager.init(configManager, 0) && !appOpenManager.isEmpty() && appOpenManager.isEnabled()) {
            firstCacheDelay = 10 * 1000L;
        }

        interstitialManager.init(configManager, firstCacheDelay);
        rewardedVideoManager.init(configManager, firstCacheDelay);
        bannerManager.init(configManager,0);
        nativeManager.init(configManager,0);
        mrecManager.init(configManager,0);

        return firstCacheDelay;
    }

    /**
     * Only these three types support auto-cache overrides; banner, native and MREC are excluded.
     */
    public final boolean isSupportedAdType(String adType) {
        return AD_TYPE_APPOPEN.equals(adType)
                || AD_TYPE_INTERSTITIAL.equals(adType)
                || AD_TYPE_REWARDED_VIDEO.equals(adType);
    }

    /**
     * Skips overrides whose type has no manager, leaving them stored for isAutoCacheEnabled to
     * read.
     */
    public final void applyAutoCacheOverrides() {
        for (Map.Entry<String, Boolean> entry : autoCacheOverrides.entrySet()) {
            AdDebugProvider manager = placementManagers.get(entry.getKey());
            if (manager == null) {
                continue;
            }

            manager.setAutoCacheEnabled(entry.getValue());
            LogTool.i(Tag, "applyAutoCacheOverride: adType=" + entry.getKey() + ", enabled=" + entry.getValue());
        }
    }

    /**
     * Checks run in order type, slot, then initialized, and the first failure is logged; empty
     * strings are rejected like nulls.
     */
    public final boolean validateLoadParameters(String adType, String slot) {
        if (adType == null || adType.isEmpty()) {
            LogTool.e(Tag, "validateLoadParameters failed: adType is null or empty");
            return false;
        }

        if (slot == null || slot.isEmpty()) {
            LogTool.e(Tag, "validateLoadParameters failed: slot is null or empty");
            return false;
        }

        if (!initialized) {
            LogTool.e(Tag, "validateLoadParameters failed: AdManager is not initialized");
            return false;
        }

        return true;
    }
}
