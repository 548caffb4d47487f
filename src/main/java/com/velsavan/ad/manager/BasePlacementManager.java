/*
 * Manages one ad type's placements, built from its ad category config and keyed by slot, and
 * drives caching, readiness checks, showing and manual loading for them. The constructor restores
 * the enabled flag, show count and begin time from shared preferences. initPlacements builds the
 * slot map once and, when auto cache is on, runs cache at once or later on the ad worker handler.
 * cache and checkCacheWithTimer walk the enabled placements, flushCacheQueue loads queued
 * instances whose partner is ready, and skipped steps write a reason into adCacheRecords, which
 * reportCacheRecords sends and clears. show, hasAd and getTopInstance share one fallback order
 * (the slot, its alternate, then the default placement), and manual loads need auto cache off and
 * use a ManualLoadTracker to walk the same chain.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.AdPlacementLoadContext;
import com.velsavan.ad.model.bo.ManualLoadTrackerInterface;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.ad.ui.listviewadapter.AdTypeListItem;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Subclasses supply getAdType(), which the constructor already calls, so it runs before any
 * subclass field initializers and must not depend on them.
 */
public abstract class BasePlacementManager implements PlacementManager {
    /**
     * Private store of this ad type's enabled flag under the key getAdType(), its show count under
     * the _showCount suffix and its begin time in epoch seconds under the _beginTime suffix.
     */
    public final SharedPreferences preferences;
    /**
     * Reasons why caching last stalled, keyed by categories such as "<adType>PlacementManager",
     * "Placement_<slot>", "AdPartner_<partner>" or "<adType>PlacementManager_queue"; a later put
     * for the same key overwrites, successful paths remove their key, and reportCacheRecords sends
     * and then clears the whole map.
     */
    public Map<String, String> adCacheRecords = new ConcurrentHashMap<>();
    /**
     * Counts cache and checkCacheWithTimer calls up to 4; the second, third and fourth calls each
     * report records first, after which the counter stays at 4 and these paths send no more
     * reports.
     */
    public Integer cacheAttempts = 0;
    public AdCategory adCategory;
    public List<AdListener> listeners = new ArrayList<>();
    /**
     * Instance handed to show; set just before show, cleared by notifyAdClosed, notifyAdOpenFailed
     * and notifyAdShowFailed, and read by isShowing.
     */
    protected AdInstance currentAdInstance;
    /**
     * enabled is the live flag; enabledOnStart keeps the value read at construction so setEnabled
     * can skip the timer check when the type was already on at start; enabledDuringRuntime turns
     * true only when setEnabled(true) changes the flag.
     */
    public boolean enabled;
    public boolean enabledOnStart;
    public boolean enabledDuringRuntime;
    public boolean initialized = false;
    /**
     * New-user protection inputs: showCount counts successful shows, beginTime is the epoch second
     * saved once the show quota is reached, and elapsedDays is whole days since beginTime,
     * assigned only in the constructor, so it stays fixed for the life of this object.
     */
    public int showCount = 0;
    public int elapsedDays = 0;
    public long beginTime = 0;

    /**
     * Set to true in the constructor; while true, loadManually refuses to run, and while false,
     * cache returns early and checkCacheWithTimer skips the queue flush.
     */
    public boolean autoCacheEnabled;

    /**
     * Holds the last placement whose isDefault() is true during initPlacements; it is the final
     * fallback for slots that set useDefaultAsAlternate.
     */
    protected Placement defaultPlacement;
    protected Map<String, Placement> placementMap = new ConcurrentHashMap<>();
    /**
     * Sorted concurrent set of instances waiting to load, so order comes from AdInstance's
     * comparison and an instance that compares equal to a queued one is not added again; its
     * iterators tolerate removal while other threads add.
     */
    public ConcurrentSkipListSet<AdInstance> cacheQueue = new ConcurrentSkipListSet<>();

    // Manual load callbacks: slot -> callback
    public Map<String, AdLoadCallback> manualLoadCallbacks = new ConcurrentHashMap<>();
    // Manual load AdInstances: slot -> AdInstance (for tracking in-flight requests)
    public Map<String, AdInstance> manualLoadingInstances = new ConcurrentHashMap<>();
    // Manual load timeout tasks: slot -> timeout runnable
    public Map<String, Runnable> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Main-thread handler used here only to cancel entries of timeoutTasks; ManualLoadTracker
     * schedules its timeout on a handler of its own.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BasePlacementManager(Context context) {
        // Reads persisted state before any config is known, so getAdType() must already return a
        // stable key at this point.
        this.preferences = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE);
        enabledOnStart = enabled = preferences.getBoolean(getAdType(), false);
        showCount = preferences.getInt(getAdType() + "_showCount", 0);
        beginTime = preferences.getLong(getAdType() + "_beginTime", 0);
        if (beginTime > 0) {
            // Seconds since beginTime divided by 86400 and truncated: a beginTime 200000 seconds
            // in the past gives 2 days.
            elapsedDays = (int) ((new Date().getTime() / 1000 - beginTime) / 86400);
        }

        // 默认开启自动缓存
        autoCacheEnabled = true;
        LogTool.i("tortanixPlacementManager ->", "Auto cache default enabled for " + getAdType());
    }

    /**
     * Runs once: initialized is set before any work, so a second call, or a call after an
     * exception part-way through, returns false without rebuilding. Placements the factory cannot
     * build are logged and left out of the map, and a null adCategory throws in the loop and ends
     * in the catch, returning false.
     */
    public boolean initPlacements(AdCategory adCategory, long delay) {
        if (initialized) return false;
        try {
            initialized = true;
            this.adCategory = adCategory;
            for (AdPlacement placementPO : adCategory.placements) {
                Placement placement = Placement.create(this, placementPO);
                if (placement != null) {
                    // Keyed by slot, so a later config entry with the same slot replaces the
                    // earlier placement.
                    placementMap.put(placementPO.slot, placement);
                    if (placement.isDefault()) {
                        defaultPlacement = placement;
                    }
                } else {
                    LogTool.e("tortanixPlacementManager ->", "Failed to create %s Placement from config entry: %s, %s", getAdType(), placementPO.slot, placementPO);
                }
            }

            // 🔧 条件性缓存：只有在启用自动缓存时才执行
            if (autoCacheEnabled) {
                // A positive delay defers the first cache pass to the ad worker handler; zero or a
                // negative delay caches on the calling thread.
                if (delay > 0) {
                    AdManager.getInstance().getAdWorkerHandler().postDelayed(this::cache, delay);
                } else {
                    cache();
                }
            } else {
                // Records why nothing was cached, so the next report explains why the placements
                // have no ads.
                addAdCacheRecord(getAdType() + "PlacementManager", "auto cache disabled");
            }

            LogTool.i("tortanixPlacementManager ->", "placementManger for adType: " + getAdType() + " initialized");
            return true;
        } catch (Exception ex) {
            LogTool.e("tortanixPlacementManager ->", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites any earlier reason for the same category, so only the latest reason per key
     * survives until the next report; ConcurrentHashMap throws on a null key or value, and that
     * exception is caught and logged.
     */
    public void addAdCacheRecord(String category, String reason) {
        try {
            adCacheRecords.put(category, reason);
        } catch (Exception ex) {
            LogTool.e("tortanixPlacementManager ->", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void addAdListener(AdListener listener) {
        listeners.add(listener);
    }

    /**
     * Queued instances are only loaded when flushCacheQueue or flushCacheQueueForPlacement runs
     * and their partner is ready.
     */
    public void addToCacheQueue(AdInstance adInstance) {
        cacheQueue.add(adInstance);
    }

    /**
     * Walks the whole queue once. Instances whose partner is not ready stay queued with an
     * AdPartner_ reason. Ready instances that pass checkLoadConditions start caching and leave the
     * queue. Instances failing as already loaded, showing, partner blocked or quality filtered are
     * dropped, and any other error keeps them queued for the next flush.
     */
    public final void flushCacheQueue() {
        if (!cacheQueue.isEmpty()) {
            Iterator<AdInstance> iterator = cacheQueue.iterator();
            while (iterator.hasNext()) {
                AdInstance adInstance = iterator.next();
                if (AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse(adInstance.adunit.partner)) {
                    AdError error = adInstance.checkLoadConditions();
                    // 对于这几种失败状态码，直接将实例移出缓存队列
                    if (error != null) {
                        switch (error.getErrorCode()) {
                            case AdError.ERROR_CODE_ALREADY_LOADED:
                            case AdError.ERROR_CODE_IS_SHOWING:
                            case AdError.ERROR_CODE_IS_PARTNER_BLOCKED:
                            case AdError.ERROR_CODE_QUALITY_FILTERED:
                                iterator.remove();//移除
                                break;
                            default:
                        }
                    } else {
                        adInstance.cache();
                        iterator.remove();
                        // Clears the partner's not-ready reason once one of its instances starts
                        // loading.
                        removeAdCacheRecord("AdPartner_" + adInstance.adunit.partner);
                    }
                } else {
                    String AdPartnerKey = "AdPartner_" + adInstance.adunit.partner;
                    String reason = "adPartner " + adInstance.adunit.partner + " not ready";
                    addAdCacheRecord(AdPartnerKey, reason);
                }
            }
            // Cleared whenever the queue was non-empty on entry, even when every instance stayed
            // queued.
            removeAdCacheRecord(getAdType() + "PlacementManager_queue");
        } else {
            String reason = "no adInstance in cache queue";
            addAdCacheRecord(getAdType() + "PlacementManager_queue", reason);
        }
    }

    /**
     * Fallback order: the slot's own top instance, then its alternate placement if enabled, then
     * the default placement when the slot opts in and is not itself the default. A missing or
     * disabled slot returns null without trying any fallback. For example, slot A with alternate B
     * and useDefaultAsAlternate set: if A and B are empty and default D has an instance, D's is
     * returned.
     */
    public AdInstance getTopInstance(String slot) {
        Placement placement = placementMap.get(slot);
        if (placement == null) {
            LogTool.e("tortanix", "getTopInstance, failed, " + slot + " does not exist.");
            return null;
        }
        if (!placement.isEnabled()) {
            LogTool.e("tortanix", "getTopInstance, failed, placement " + slot + " is not enabled. use setPlacementEnabled to set it enable.");
            return null;
        }
        AdInstance inst = placement.getTopAdInstance();
        if (inst == null) {
            Placement altPlacement = placementMap.get(placement.getAlternate());
            if (altPlacement != null && altPlacement.isEnabled()) {
                inst = altPlacement.getTopAdInstance();
            }
            if (inst == null && placement.isUseDefaultAsAlternate() && defaultPlacement != null && !placement.getSlot().equals(defaultPlacement.getSlot())) {
                inst = defaultPlacement.getTopAdInstance();
            }
        }
        return inst;
    }

    /**
     * Needs the type enabled, auto cache on and at least one placement; each failed check records
     * a reason under the manager key and returns. Otherwise each enabled placement caches itself,
     * disabled ones get a Placement_ reason, and the manager key is cleared. Unlike
     * checkCacheWithTimer it does not flush the cache queue.
     */
    public void cache() {
        // Reporting comes before the counter rises, so reasons gathered since the previous pass
        // are sent at the start of the next one.
        if (cacheAttempts <= 3) {
            if (cacheAttempts > 0) {
                reportCacheRecords();
            }
            cacheAttempts++;
        }
        if (!isEnabled()) {
            String reason = "not enabled";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
            return;
        }

        // 🔧 检查自动缓存开关：如果禁用则不执行缓存操作
        if (!autoCacheEnabled) {
            String reason = "auto cache disabled";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
            return;
        }

        if (placementMap.isEmpty()) {
            String reason = "no placement";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
            return;
        }
        for (Map.Entry<String, Placement> entry : placementMap.entrySet()) {
            Placement placement = entry.getValue();
            if (placement != null && placement.isEnabled()) {
                placement.cache();
            } else {
                String AdPlacementKey = "Placement_" + entry.getKey();
                String reason = "placement " + entry.getKey() + " is null or not enabled";
                addAdCacheRecord(AdPlacementKey, reason);
            }
        }
        removeAdCacheRecord(getAdType() + "PlacementManager");
    }

    /**
     * Timer-driven pass: calls checkAndCacheWithTimer on each enabled placement, then flushes the
     * cache queue only when auto cache is on. Unlike cache, it reads the enabled field directly
     * and runs the placement pass even with auto cache off; the auto-cache reason is written after
     * the manager key was cleared, so it survives to the next report.
     */
    public void checkCacheWithTimer() {
        if (cacheAttempts <= 3) {
            if (cacheAttempts > 0) {
                reportCacheRecords();
            }
            cacheAttempts++;
        }
        if (!enabled) {
            String reason = "not enabled";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
            return;
        }
        if (placementMap.isEmpty()) {
            String reason = "no placement";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
        } else {
            for (Map.Entry<String, Placement> entry : placementMap.entrySet()) {
                Placement placement = entry.getValue();
                if (placement != null && placement.isEnabled()) {
                    placement.checkAndCacheWithTimer();
                } else {
                    String AdPlacementKey = "Placement_" + entry.getKey();
                    String reason = "placement " + entry.getKey() + " is null or not enabled";
                    addAdCacheRecord(AdPlacementKey, reason);
                }
            }

            removeAdCacheRecord(getAdType() + "PlacementManager");
        }
        
        // 🔧 检查自动缓存开关：如果禁用则不处理缓存队列
        if (!autoCacheEnabled) {
            String reason = "auto cache disabled";
            addAdCacheRecord(getAdType() + "PlacementManager", reason);
            return;
        }

        flushCacheQueue();
    }

    /**
     * Called by setEnabled(false); asks each placement to drop its ads but leaves the cache queue
     * and the cache records as they are.
     */
    public void clearCachedAds() {
        Iterator<Map.Entry<String, Placement>> entries = placementMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Placement> entry = entries.next();
            Placement placement = entry.getValue();
            if (placement != null) {
                placement.clearCachedAds();
            }
        }
    }

    @Override
    public ListItem createAdTypeUIItem() {
        // Shows the new-user protection line only when a show quota or a day quota is configured;
        // for example, quotas of 3 shows and 2 days with 1 show on day 0 give ShowCount:1/3,
        // ShowDay:0/2 and Activated:true.
        if (adCategory != null && (adCategory.newuserImpressionCount > 0 || adCategory.newuserImpressionDay > 0)) {
            String value = "ShowCount:" + showCount + "/" + adCategory.newuserImpressionCount + ", ShowDay:" + elapsedDays + "/" + adCategory.newuserImpressionDay + ",  Activated:" + isNewUserProtectionActivated();
            return new AdTypeListItem(getAdType(), value);
        }
        return PlacementManager.super.createAdTypeUIItem();
    }

    /**
     * Same rules as flushCacheQueue, but only instances whose parent placement has this slot are
     * touched; cachePlacementForLoad uses it so a manual load starts the queued instances of just
     * that slot. The queue reason is cleared only when at least one matching instance was found.
     */
    public void flushCacheQueueForPlacement(String placementString) {
        if (cacheQueue.isEmpty()) {
            String reason = "no adInstance in cache queue";
            addAdCacheRecord(getAdType() + "PlacementManager_queue", reason);
            return;
        }

        boolean exists = false;

        Iterator<AdInstance> iterator = cacheQueue.iterator();
        while (iterator.hasNext()) {
            AdInstance adInstance = iterator.next();
            if (adInstance != null && adInstance.getParentPlacement() != null &&
                    placementString.equals(adInstance.getParentPlacement().getSlot())) {
                exists = true;
                if (AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse(adInstance.adunit.partner)) {
                    AdError error = adInstance.checkLoadConditions();
                    if (error != null) {
                        switch (error.getErrorCode()) {
                            case AdError.ERROR_CODE_ALREADY_LOADED:
                            case AdError.ERROR_CODE_IS_SHOWING:
                            case AdError.ERROR_CODE_IS_PARTNER_BLOCKED:
                            case AdError.ERROR_CODE_QUALITY_FILTERED:
                                iterator.remove();
                                break;
                            default:
                        }
                    } else {
                        adInstance.cache();
                        iterator.remove();
                        removeAdCacheRecord("AdPartner_" + adInstance.adunit.partner);
                    }
                } else {
                    String AdPartnerKey = "AdPartner_" + adInstance.adunit.partner;
                    String reason = "adPartner " + adInstance.adunit.partner + " not ready";
                    addAdCacheRecord(AdPartnerKey, reason);
                }
            }
        }
        if (exists) {
            removeAdCacheRecord(getAdType() + "PlacementManager_queue");
        }
    }

    @Override
    public String getAdInfo() {
        // Starts with the type's enabled flag, then appends each placement's own info text.
        StringBuilder info = new StringBuilder("\nAdType: " + getAdType() + " is enabled: " + enabled);
        for (Map.Entry<String, Placement> entry : placementMap.entrySet()) {
            if (entry.getValue() != null) {
                info.append(entry.getValue().getAdInfo());
            }
        }
        return info.toString();
    }

    /**
     * Uses the same fallback chain as getTopInstance, so the eCPM may belong to the alternate or
     * the default placement; returns 0 when no instance is found.
     */
    @Override
    public float getEcpm(String slot) {
        AdInstance ad = getTopInstance(slot);
        if (ad == null) return 0f;
        return ad.getEcpm();
    }

    public Placement getPlacement(String slot) {
        return placementMap.get(slot);
    }

    @Override
    public List<Placement> getPlacementsArray() {
        // Returns a new list each call, so changing it does not change the placement map.
        return new ArrayList<>(placementMap.values());
    }

    public int getShowCount() {
        return showCount;
    }

    /**
     * Follows getTopInstance's fallback chain but asks each placement hasAd instead of picking an
     * instance; logs and returns false for an unknown or disabled slot.
     */
    @Override
    public synchronized boolean hasAd(String slot) {
        Placement placement = placementMap.get(slot);
        if (placement != null && placement.isEnabled()) {
            Placement alternativePlacement = placementMap.get(placement.getAlternate());
            return placement.hasAd()
                    || (alternativePlacement != null && alternativePlacement.isEnabled() && alternativePlacement.hasAd())
                    || (placement.isUseDefaultAsAlternate() && defaultPlacement != null && !placement.getSlot().equals(defaultPlacement.getSlot()) && defaultPlacement.hasAd());
        } else {
            LogTool.e("tortanixPlacementManager ->", "no valid placement is found by type:" + getAdType() + " slot:" + slot + " or placement is not enabled.");
            return false;
        }
    }

    /**
     * Same chain as hasAd using each placement's runtime-ready check; unlike hasAd it is not
     * synchronized and does not log a missing slot.
     */
    public boolean hasRuntimeReadyAdOnAdThread(String slot) {
        Placement placement = placementMap.get(slot);
        if (placement != null && placement.isEnabled()) {
            Placement alternativePlacement = placementMap.get(placement.getAlternate());
            return placement.hasRuntimeReadyAdOnAdThread()
                    || (alternativePlacement != null && alternativePlacement.isEnabled() && alternativePlacement.hasRuntimeReadyAdOnAdThread())
                    || (placement.isUseDefaultAsAlternate() && defaultPlacement != null && !placement.getSlot().equals(defaultPlacement.getSlot()) && defaultPlacement.hasRuntimeReadyAdOnAdThread());
        }
        return false;
    }

    /**
     * Initializes only when the type is already enabled; a disabled type gets its placements later
     * through setEnabled(true).
     */
    public boolean init(AdConfigManager configManager, long delay) {
        if (this.enabled) {
            AdCategory adCategory = configManager.getAdCategoryByAdType(getAdType());
            return initPlacements(adCategory, delay);
        }
        return false;
    }

    /**
     * True while the slot is in manualLoadingInstances or any instance in the slot's groups
     * reports loading; the alternate and default placements are not checked.
     */
    @Override
    public boolean isAdLoading(String slot) {
        // 检查手动加载状态
        if (manualLoadingInstances.containsKey(slot)) return true;

        // 检查自动缓存状态 - 获取对应 slot 的 Placement
        Placement placement = placementMap.get(slot);
        if (placement != null) {
            for (AdInstanceGroup group : placement.getAdInstanceGroups()) {
                for (AdInstance instance : group.getAdInstanceList()) {
                    if (instance.isLoading()) return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isAutoCacheEnabled() {
        return autoCacheEnabled;
    }

    /**
     * True only when every placement is empty; an empty map also gives true.
     */
    @Override
    public boolean isEmpty() {
        for (Map.Entry<String, Placement> entry : placementMap.entrySet()) {
            Placement placement = entry.getValue();
            if (placement != null && !placement.isEmptyPlacement()) return false;
        }
        return true;
    }

    @Override
    public synchronized boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledDuringRuntime() {
        return enabledDuringRuntime;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * With both quotas set, protection holds until both are met: count 3, days 2, showCount 5 and
     * elapsedDays 1 is still active because 2 > 1. With one quota, that one decides; with neither,
     * 0 > elapsedDays is false for any non-negative day count. adCategory must already be set by
     * initPlacements.
     */
    public boolean isNewUserProtectionActivated() {
        if (adCategory.newuserImpressionCount > 0 && adCategory.newuserImpressionDay > 0) {
            return adCategory.newuserImpressionCount > showCount || adCategory.newuserImpressionDay > elapsedDays;
        } else if (adCategory.newuserImpressionCount > 0) {
            return adCategory.newuserImpressionCount > showCount;
        } else {
            return adCategory.newuserImpressionDay > elapsedDays;
        }
    }

    @Override
    public boolean isPlacementEnabled(String slot) {
        try {
            if (placementMap.get(slot) != null)
                return placementMap.get(slot).isEnabled();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isShowing() {
        return currentAdInstance != null && currentAdInstance.isShowing();
    }

    /**
     * Rejects the request, through the callback when one is given, if auto cache is on, the type
     * is disabled, the slot is unknown or disabled, or a manual load for the slot is already
     * registered. Otherwise it registers the callback, which blocks another load of the same slot
     * until the tracker finishes, and starts caching the slot with a tracker that falls back
     * through alternate placements.
     */
    @Override
    public void loadManually(String slot, AdLoadCallback callback) {
        LogTool.i("tortanixPlacementManager ->", "loadManually: " + getAdType() + " slot=" + slot);

        // Step 1: 检查自动缓存是否启用，如果启用则手动加载失败
        if (autoCacheEnabled) {
            String error = "Manual loading is disabled when auto cache is enabled for " + getAdType()
                    + ". Please call setAutoCacheEnabled(false) first.";
            LogTool.e("tortanixPlacementManager ->", error);
            if (callback != null) {
                callback.onLoadFailed(AdError.ERROR_CODE_INVALID_OPERATION, error);
            }
            return;
        }

        // Step 2: 检查广告类型是否启用
        if (!isEnabled()) {
            String error = "Manual load failed: " + getAdType() + " is not enabled";
            LogTool.e("tortanixPlacementManager ->", error);
            if (callback != null) {
                callback.onLoadFailed(AdError.ERROR_CODE_INVALID_STATE, error);
            }
            return;
        }

        // Step 3: 检查 slot 对应的 placement 是否启用
        Placement placement = placementMap.get(slot);
        if (placement == null) {
            String error = "Manual load failed: placement not found for slot=" + slot;
            LogTool.e("tortanixPlacementManager ->", error);
            if (callback != null) {
                callback.onLoadFailed(AdError.ERROR_CODE_INVALID_STATE, error);
            }
            return;
        }

        if (!placement.isEnabled()) {
            String error = "Manual load failed: placement " + slot + " is disabled";
            LogTool.e("tortanixPlacementManager ->", error);
            if (callback != null) {
                callback.onLoadFailed(AdError.ERROR_CODE_INVALID_STATE, error);
            }
            return;
        }

        // Step 4: 检查是否正在加载（防重复请求）
        if (manualLoadCallbacks.containsKey(slot)) {
            String error = "Manual load failed: slot " + slot + " is already loading";
            LogTool.e("tortanixPlacementManager ->", error);
            if (callback != null) {
                callback.onLoadFailed(AdError.ERROR_CODE_IS_LOADING, error);
            }
            return;
        }

        // Step 5: 创建 ManualLoadTracker，启动层级触发加载
        ManualLoadTracker tracker = new ManualLoadTracker(slot, callback);
        // 记录回调，标记该 slot 正在加载
        manualLoadCallbacks.put(slot, callback);

        // Step 6: 触发当前层级的加载，失败时由 tracker 逐级回退
        cachePlacementForLoad(slot, tracker);
    }

    /**
     * Iterates over a copy, so listeners may add or remove listeners during the callback; each
     * listener's exception is logged so the rest still run, and currentAdInstance is cleared in
     * finally.
     */
    public void notifyAdClosed(String slot, String customParam, boolean rewarded) {
        LogTool.i("tortanix", "notifyAdClosed");
        try {
            for (AdListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onAdClosed(slot, customParam, rewarded);
                } catch (Exception ex) {
                    LogTool.e("tortanixPlacementManager ->", "notifyAdClosed listener exception: " + ex.getMessage());
                }
            }
        } finally {
            currentAdInstance = null;
        }
    }

    /**
     * Iterates the live list, unlike notifyAdClosed; currentAdInstance is cleared in finally even
     * if a listener call fails.
     */
    public void notifyAdOpenFailed(String slot, String customParam) {
        LogTool.i("tortanix", "notifyAdOpenFailed");
        try {
            for (AdListener listener : listeners) {
                try {
                    listener.onAdOpenFailed(slot, customParam);
                } catch (Exception ex) {
                    LogTool.e("tortanixPlacementManager ->", "notifyAdOpenFailed listener exception: " + ex.getMessage());
                }
            }
        } finally {
            currentAdInstance = null;
        }
    }

    /**
     * Leaves currentAdInstance set, because the ad is now showing and isShowing still needs it.
     */
    public void notifyAdOpened(String slot, String customParam) {
        LogTool.i("tortanix", "notifyAdOpened");
        for (AdListener listener : listeners) {
            try {
                listener.onAdOpened(slot, customParam);
            } catch (Exception ex) {
                LogTool.e("tortanixPlacementManager ->", "notifyAdOpened listener exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Tells every listener through onAdOpenFailed, then sends a show event with result false only
     * when no instance was involved; with an instance, no event is sent here. currentAdInstance is
     * cleared in all cases.
     */
    @Override
    public void notifyAdShowFailed(String slot, AdInstance adInstance, String reason, String customParams, Activity parentView) {
        try {
            String adId = "";
            if (adInstance != null && adInstance.adunit != null) {
                adId = adInstance.adunit.id;
            }
            String err = String.format("Show ad: %s failed in slot: %s, because %s. with params: %s", adId, slot, reason, customParams);
            LogTool.e("tortanix", err);
            for (AdListener listener : listeners) {
                try {
                    listener.onAdOpenFailed(slot, customParams);
                } catch (Exception ex) {
                    LogTool.e("tortanixPlacementManager ->", "notifyAdShowFailed listener exception: " + ex.getMessage());
                }
            }

            if (adInstance == null) {
                // Event name is the ad type followed by _show; the parent and top activity class
                // names are added only when those activities are known.
                AdTracker showTracker = new AdTracker(getAdType() + "_show")
                        .addProperty("result", false)
                        .addProperty("adType", getAdType())
                        .addProperty("slot", slot)
                        .addProperty("customParams", customParams)
                        .addProperty("reason", reason)
                        .addProperty("qualityLevel", (long) AdQualityManager.getInstance().getQualityLevel());

                if (parentView != null) {
                    showTracker.addProperty("parentView", parentView.getClass().getName());
                }

                Activity topActivity = AdManager.getInstance().getTopActivity();
                if (topActivity != null) {
                    showTracker.addProperty("topView", topActivity.getClass().getName());
                }
                showTracker.send();
            }
        } catch (Exception ex) {
            LogTool.e("tortanixPlacementManager ->", ex.getLocalizedMessage());
            ex.printStackTrace();
        } finally {
            currentAdInstance = null;
        }
    }

    /**
     * Removes the slot's timeout task, callback and loading instance before reporting, so the slot
     * can be loaded again even if the callback throws.
     */
    @Deprecated
    public void onManualLoadFailed(String slot, AdInstance adInstance, String errorMessage) {
        LogTool.e("tortanixPlacementManager ->", "onManualLoadFailed: " + getAdType() + " slot=" + slot + " error=" + errorMessage);

        // Cancel timeout
        cancelManualLoadTimeout(slot);

        // Get and remove callback
        AdLoadCallback callback = manualLoadCallbacks.remove(slot);
        manualLoadingInstances.remove(slot);

        // Notify error via callback
        if (callback != null) {
            callback.onLoadFailed(AdError.ERROR_CODE_LOAD_FAILED, errorMessage);
        }
    }

    /**
     * Same cleanup order as onManualLoadFailed, so the slot is free before onLoadSuccess runs.
     */
    @Deprecated
    public void onManualLoadSuccess(String slot, AdInstance adInstance) {
        LogTool.i("tortanixPlacementManager ->", "onManualLoadSuccess: " + getAdType() + " slot=" + slot);

        // Cancel timeout
        cancelManualLoadTimeout(slot);

        // Get and remove callback
        AdLoadCallback callback = manualLoadCallbacks.remove(slot);
        manualLoadingInstances.remove(slot);

        // Notify success via callback
        if (callback != null) {
            callback.onLoadSuccess();
        }
    }

    public void printAdInfo() {
        LogTool.e("tortanix", getAdInfo());
    }

    /**
     * Missing categories are ignored; a null category throws inside the concurrent map and is
     * caught and logged.
     */
    public void removeAdCacheRecord(String category) {
        try {
            if (adCacheRecords.containsKey(category)) adCacheRecords.remove(category);
        } catch (Exception ex) {
            LogTool.e("tortanixPlacementManager ->", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void removeAdListener(AdListener listener) {
        listeners.remove(listener);
    }

    /**
     * Resets only enabled placements; setAutoCacheEnabled(true) resets every placement instead.
     */
    public void resetPlacementCacheTime() {
        for (Map.Entry<String, Placement> entry : placementMap.entrySet()) {
            Placement placement = entry.getValue();
            if (placement != null && placement.isEnabled())
                placement.resetCacheTime();
        }
    }

    // 🔧 设置自动缓存开关
    @Override
    public void setAutoCacheEnabled(boolean enabled) {
        // Enabling resets every placement's cache time and runs cache at once; disabling only
        // stops future passes and keeps both the ads already cached and the instances still in the
        // cache queue.
        if (this.autoCacheEnabled == enabled) {
            return; // 没有变化，直接返回
        }

        this.autoCacheEnabled = enabled;
        LogTool.i("tortanixPlacementManager ->", "setAutoCacheEnabled: " + getAdType() + " enabled=" + enabled);

        if (enabled) {
            // 重新启用自动缓存，重置所有Placement的缓存时间
            for (Placement placement : placementMap.values()) {
                if (placement != null) {
                    placement.resetCacheTime();
                }
            }
            // 立即触发一次缓存
            cache();
        } else {
            // 禁用自动缓存：只是停止新的缓存任务，已缓存的广告依然可用
            LogTool.i("tortanixPlacementManager ->", "Auto cache disabled for " + getAdType() + ", existing ads retained");
        }
    }

    /**
     * Persists the flag at once; setting the current value again does nothing. Enabling builds
     * placements with no delay, which only takes effect on the first initPlacements call, runs a
     * timer check when the type was off at start, and resets cache times; disabling clears cached
     * ads but keeps the placements.
     */
    @Override
    public synchronized void setEnabled(boolean enable) {
        if (enabled == enable) return;
        SharedPreferences.Editor editor = preferences.edit();
        enabled = enable;
        editor.putBoolean(getAdType(), enabled);
        editor.apply();
        if (enable) {
            enabledDuringRuntime = true;
            AdConfigManager configManager = AdConfigManager.getInstance();
            AdCategory adCategory = configManager.getAdCategoryByAdType(getAdType());
            initPlacements(adCategory, 0);
            // 只有在启动时未启用的情况下，才检查缓存
            if (!enabledOnStart) {
                checkCacheWithTimer();
            }
        }

        if (!enable) {
            clearCachedAds();
        } else {
            resetPlacementCacheTime();
        }
        LogTool.i("tortanixPlacementManager ->", "setAdType:" + getAdType() + " " + (enable ? "enabled" : "disabled"));
    }

    @Override
    public void setPlacementEnabled(String slot, boolean state) {
        // Calls for the default placement are ignored without a log; unknown slots are logged as
        // errors.
        Placement placement = placementMap.get(slot);
        if (placement != null) {
            if (placement.isDefault()) {
                // do nothing.
            } else if (state != placement.isEnabled()) {
                placement.setEnabled(state);
                LogTool.i("tortanixPlacementManager ->", "setPlacementEnabled: " + slot + " enabled: " + state);
            } else {
                LogTool.i("tortanixPlacementManager ->", "setPlacementEnabled: " + slot + " skipped.");
            }
        } else {
            LogTool.e("tortanixPlacementManager ->", "setPlacementEnabled: %s is not exist.", slot);
        }
    }

    @Override
    public void show(String slot, String customParams, Activity from) {
        reportCacheRecords();
        printAdInfo();

        Placement placement = placementMap.get(slot);
        if (placement == null) {
            notifyAdShowFailed(slot, null, "placement " + slot + " is not in placementMap.", customParams, from);
            return;
        }

        if (placement.isEnabled() == false) {
            notifyAdShowFailed(slot, null, "placement " + slot + " is disabled.", customParams, from);
            return;
        }

        AdInstance top = placement.pickTopReadyAdInstance();
        if (top == null) {
            Placement alternativePlacement = placementMap.get(placement.getAlternate());
            if (alternativePlacement != null && alternativePlacement.isEnabled()) {
                top = alternativePlacement.pickTopReadyAdInstance();
            }

            //如果当前广告单元以及替补广告单元都没有可用广告，说明不是最强力后备广告位，仍然会尝试拉取最强力后备广告位广告。
            if (top == null && placement.isUseDefaultAsAlternate() && defaultPlacement != null && !placement.getSlot().equals(defaultPlacement.getSlot())) {
                top = defaultPlacement.pickTopReadyAdInstance();
            }
        }

        if (top == null) {
            notifyAdShowFailed(slot, null, "placement " + slot + " ad instance has no ad.", customParams, from);
            placement.cache(); //尝试刷一次广告.
            return;
        }

        // Set before show so that callbacks fired during top.show see it through isShowing and can
        // clear it through the notify methods.
        currentAdInstance = top;
        boolean isShow = top.show(slot, customParams, from);
        if (isShow == false) {
            notifyAdShowFailed(slot, top, "Partner " + top.adunit.partner + " - " + top.adunit.id + ", return show failed.", customParams, from);
        } else {
            // 每次广告显示后都更新 showCount，用于新用户保护
            updateShowCount(showCount + 1);
        }
    }

    /**
     * Sends one ad_cache_record event listing every slot, with result true when no reasons are
     * pending or false plus the reason map, and then clears the reasons; if anything throws first,
     * the clear is skipped and the reasons go out with the next report.
     */
    public final void reportCacheRecords() {
        try {
            AdTracker cacheRecordTracker = new AdTracker("ad_cache_record").addProperty("adType", getAdType());
            JsonArray placements = new JsonArray();
            for (String slot : placementMap.keySet()) {
                placements.add(slot);
            }
            cacheRecordTracker.addProperty("placements", placements);

            if (adCacheRecords.isEmpty()) {
                cacheRecordTracker.addProperty("result", true);
            } else {
                cacheRecordTracker.addProperty("result", false);
                JsonObject records = new JsonObject();
                for (Map.Entry<String, String> entry : adCacheRecords.entrySet()) {
                    records.addProperty(entry.getKey(), entry.getValue());
                }
                cacheRecordTracker.addProperty("records", records);
            }
            cacheRecordTracker.send();
            clearAdCacheRecords();
        } catch (Exception e) {
            LogTool.e("tortanixPlacementManager ->", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves the count, then starts the day clock the first time the count reaches
     * newuserImpressionCount while a day quota exists. For example, with a count quota of 3 and a
     * day quota of 2, the third show saves beginTime, and elapsedDays is derived from it at the
     * next construction; with a count quota of 0 the first update starts the clock.
     */
    public void updateShowCount(int count) {
        try {
            showCount = count;
            preferences.edit().putInt(getAdType() + "_showCount", count).apply();
            // 达到 newuserImpressionCount 且配置了 newuserImpressionDay 时才记录 beginTime
            if (adCategory != null && showCount >= adCategory.newuserImpressionCount && adCategory.newuserImpressionDay > 0) {
                if (beginTime <= 0) {
                    beginTime = new Date().getTime() / 1000;
                    preferences.edit().putLong(getAdType() + "_beginTime", beginTime).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearAdCacheRecords() {
        try {
            adCacheRecords.clear();
        } catch (Exception ex) {
            LogTool.e("tortanixPlacementManager ->", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Starts one level of a manual load: a known, non-empty placement caches with the tracker
     * attached and then flushes its queued instances, while an unknown or empty one makes the
     * tracker move to the next level at once. It is called by loadManually and again by the
     * tracker while it holds its lock.
     */
    public final void cachePlacementForLoad(String slot, ManualLoadTracker tracker) {
        Placement placement = placementMap.get(slot);
        if (placement != null && !placement.isEmptyPlacement()) {
            placement.cache(tracker);
            flushCacheQueueForPlacement(slot);
        } else {
            tracker.tryNextPlacement();
        }
    }

    /**
     * Cancels only tasks stored in timeoutTasks on mainHandler; the tracker's own timeout lives on
     * its own handler and is not touched here.
     */
    @Deprecated
    public final void cancelManualLoadTimeout(String slot) {
        Runnable task = timeoutTasks.remove(slot);
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
    }

    /**
     * 移除手动加载回调
     */
    public final void removeManualLoadCallback(String slot) {
        // Frees the slot so a new loadManually call for it is accepted.
        manualLoadCallbacks.remove(slot);
    }

    /**
     * 层级回退手动加载追踪器。
     * 管理广告加载的层级回退逻辑：当主广告位失败后自动尝试备用广告位。
     * <p>
     * 使用 synchronized lock 确保原子判定，finished 标志防止重复触发。
     */
    public class ManualLoadTracker implements ManualLoadTrackerInterface {
        /**
         * Counts instances in flight for the current level; when the count drops to zero with no
         * success and no pending fallback in the load context, the tracker moves to the next slot.
         * finished is set once, by success, timeout or running out of slots, and each of these
         * removes the callback under the original slot.
         */
        public final String slot;               // 原始调用的 slot
        public String currentSlot;              // 实际正在加载的 slot
        public final AdLoadCallback callback;   // 最终回调
        public final Handler timeoutHandler;    // 独立超时 Handler（不使用全局 mainHandler）
        public final Runnable timeoutRunnable;  // 超时任务
        /**
         * Plain HashSet, read and written only under lock through loadNextPlacement and
         * findAlternatePlacement.
         */
        public final Set<String> triedSlots;    // 已尝试的 slot 防循环
        public final boolean useDefaultFallback; // 是否允许回退到最强力后备广告位

        public int pendingInstances;            // 待完成的 AdInstance 数（须 synchronized 保护）
        public boolean succeeded;               // 是否已成功（须 synchronized 保护）
        public boolean finished;                // 是否已结束（须 synchronized 保护）
        public final Object lock = new Object();

        /**
         * Volatile because setContext writes it without the lock while the lock holders read it.
         */
        public volatile AdPlacementLoadContext loadContext;

        public ManualLoadTracker(String slot, AdLoadCallback callback) {
            this.timeoutHandler = new Handler(Looper.getMainLooper());
            this.triedSlots = new HashSet<>();
            this.slot = slot;
            this.currentSlot = slot;
            this.callback = callback;
            this.pendingInstances = 0;
            this.succeeded = false;
            this.finished = false;

            // 获取原始 Placement 的 useDefaultAsAlternate 设置
            Placement originalPlacement = placementMap.get(slot);
            // Read once from the original slot: when it is off, the default placement is never
            // used as a fallback, even at later levels whose own setting allows it.
            this.useDefaultFallback = originalPlacement != null && originalPlacement.isUseDefaultAsAlternate();

            // 60s 超时任务 —— 使用独立 Handler，锁定 finished 标志
            this.timeoutRunnable = () -> {
                synchronized (lock) {
                    if (!finished) {
                        finished = true;
                        removeManualLoadCallback(slot);
                        if (callback != null) {
                            callback.onLoadFailed(AdError.ERROR_CODE_LOADING_TIMEOUT, "Manual load timeout after 60s");
                        }
                    }
                }
            };
            timeoutHandler.postDelayed(timeoutRunnable, 60000L);
        }

        /**
         * AdInstance 开始加载时调用，增加待完成计数
         */
        @Override
        public void onInstanceStartLoading() {
            // Ignored after the tracker finishes, so late starts cannot bring it back to life.
            synchronized (lock) {
                if (finished) return;
                pendingInstances++;
            }
        }

        /**
         * AdInstance 加载失败时调用
         */
        @Override
        public void onInstanceLoadFailed(com.velsavan.ad.model.bo.AdInstance instance, com.velsavan.ad.model.bo.AdError error) {
            synchronized (lock) {
                if (finished) return;
                // Clamped at zero so a failure with no matching start cannot push the count
                // negative: 2 starts and 3 failures end at 0, not -1.
                pendingInstances = Math.max(0, pendingInstances - 1);

                // 所有实例都失败 → 在锁内同步尝试下一个 placement
                if (pendingInstances == 0 && !succeeded && !hasPendingFallback()) {
                    loadNextPlacement();
                }
            }
        }

        public final boolean hasPendingFallback() {
            return loadContext != null && loadContext.hasPendingFallback();
        }

        /**
         * AdInstance 加载成功时调用
         */
        @Override
        public void onInstanceLoadSucceed(com.velsavan.ad.model.bo.AdInstance instance) {
            synchronized (lock) {
                if (finished) return;
                pendingInstances = Math.max(0, pendingInstances - 1);

                // The first success ends the whole load; later successes find finished set and
                // return.
                if (!succeeded) {
                    succeeded = true;
                    finished = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    removeManualLoadCallback(slot);
                    if (callback != null) {
                        callback.onLoadSuccess();
                    }
                }
            }
        }

        @Override
        public void onFallbackEnd() {
            synchronized (lock) {
                if (finished) return;
                // 同步检查：所有实例都已完成且无并发加载，且无 pending fallback → 尝试下一个
                if (pendingInstances == 0 && !succeeded && !hasPendingFallback()) {
                    loadNextPlacement();
                }
            }
        }

        @Override
        public void setContext(AdPlacementLoadContext context) {
            this.loadContext = context;
        }

        /**
         * 尝试下一个备用 placement。
         * 供 cachePlacementForLoad 在 placement 不可用时触发回退。
         */
        public void tryNextPlacement() {
            synchronized (lock) {
                if (finished) return;
                loadNextPlacement();
            }
        }

        /**
         * 加载下一个备用 placement（内部实现，假定调用方已持有 lock）
         */
        public final void loadNextPlacement() {
            // Marks the current slot tried before searching, so findAlternatePlacement cannot
            // return it again, which stops cycles such as A to B and back to A.
            // cachePlacementForLoad may call straight back into tryNextPlacement on the same
            // thread, which works because Java monitors are reentrant.
            if (finished) return;

            triedSlots.add(currentSlot);
            String nextSlot = findAlternatePlacement(currentSlot);

            if (nextSlot != null) {
                currentSlot = nextSlot;     // 切换到备用 slot
                // Counts from the old level are dropped; late results from its instances still
                // decrement the new level's count, which stays clamped at zero.
                pendingInstances = 0;       // 重置计数
                LogTool.i("tortanixPlacementManager ->", "ManualLoadTracker: trying next level placement: " + nextSlot);
                cachePlacementForLoad(nextSlot, this);  // 尝试备用 slot
            } else {
                // 所有备用 placement 均已尝试，加载失败
                finished = true;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                removeManualLoadCallback(slot);  // 清理 manualLoadCallbacks
                if (callback != null) {
                    callback.onLoadFailed(6,
                            "All placements failed to load");
                }
            }
        }

        /**
         * 查找备用 placement（alternate 或最强力后备广告位），跳过已尝试和未启用的 placement
         */
        public final String findAlternatePlacement(String fromSlot) {
            // Looks only one step from fromSlot: if its alternate is already tried or disabled and
            // the default is unavailable, the chain ends even when that alternate's own alternate
            // was never tried. Using the default needs both the original slot's setting and
            // fromSlot's.
            Placement placement = placementMap.get(fromSlot);
            if (placement == null) return null;

            // 检查 alternate
            String altSlot = placement.getAlternate();
            if (altSlot != null && !altSlot.isEmpty() && !triedSlots.contains(altSlot)) {
                Placement altPlacement = placementMap.get(altSlot);
                if (altPlacement != null && altPlacement.isEnabled()) {
                    return altSlot;
                }
            }

            // 检查 useDefaultAsAlternate
            if (useDefaultFallback && placement.isUseDefaultAsAlternate()) {
                if (defaultPlacement != null && !triedSlots.contains(defaultPlacement.getSlot())
                        && defaultPlacement.isEnabled()) {
                    return defaultPlacement.getSlot();
                }
            }

            return null;
        }
    }
}
