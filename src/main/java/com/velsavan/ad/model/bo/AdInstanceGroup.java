/*
 * Builds and runs one group of ad instances for a placement. create picks the concrete group class
 * from the adunit group's strategy. The constructor turns the adunits into AdInstance objects:
 * every adunit in traditional mode, or one main instance plus at most one backup when a dynamic
 * floor is on. cacheWithContext stores a load context and starts the loads through
 * cacheAllInstance. The group is also the listener each instance reports to, so load, close and
 * open-failure callbacks arrive here. They are forwarded to the placement, the stored
 * AdPlacementLoadContext, and the eCPM floor, dynamic floor and show-rate managers.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.manager.AdDynamicFloorManager;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.ad.partner.AdInstanceCreator;
import com.velsavan.core.LogTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Each instance created here gets this group passed to initWithAdInstanceGroup, so the instance
 * callbacks below run against this group's placement, adunitGroup and current load context.
 */
public class AdInstanceGroup implements AdInstanceListener {

    private static final String TAG = "tortanixAdInstanceGroup ->";
    /**
     * Set only by the three-argument constructor. It stays null after the no-argument constructor,
     * and most methods dereference it without a check.
     */
    public AdunitGroup adunitGroup;
    /**
     * Holds only non-bidding instances. Bidding adunits are registered with the placement's bid
     * instance group instead. Order follows adunitGroup.adunits, which is the order
     * cacheAllInstance scans in, so a STOP_GROUP decision skips everything after the stopping
     * instance.
     */
    protected List<AdInstance> adInstanceList = new ArrayList<>();
    protected String name;
    private Placement placement;
    /**
     * Replaced on every cacheWithContext call and may be null after cache(). Callbacks arriving
     * later report into whichever context the most recent cache call stored.
     */
    protected AdPlacementLoadContext placementLoadContext;

    /**
     * Returns null when there is nothing to build: a null group, or a non-bidding group whose
     * adunits are null or empty. Bidding and Unified S2S groups skip that adunit check here.
     */
    public static AdInstanceGroup create(Placement placement, AdunitGroup adunitGroup) {

        // 1. 数据校验
        if (adunitGroup == null) {
            return null;
        }

        // 检测冲突配置：ecpmMultiplier 与顺序缓存同时启用时，记录警告并关闭顺序缓存
        if (adunitGroup.isEcpmMultiplierStrategy() && adunitGroup.isSequentialCache) {
            LogTool.w(TAG, "Config conflict for slot=" + (placement != null ? placement.getSlot() : "unknown")
                    + ", group=" + adunitGroup.name
                    + ": ecpmMultiplier takes precedence over sequential cache");
            // Mutates the shared AdunitGroup object itself, so the sequential flag stays off for
            // anything else that later reads this config. The check runs before the constructor's
            // normalizeGroupType call.
            adunitGroup.isSequentialCache = false;
        }

        // 2. 读取策略，多态创建
        if (adunitGroup.isUnifiedS2SGroup()) {
            // Unified S2S is tested before effective bidding, so a group that satisfies both
            // becomes a UnifiedS2SBidGroup.
            return UnifiedS2SBidGroup.create(placement, adunitGroup);
        } else if (adunitGroup.isEffectiveBiddingGroup()) {
            return BidInstanceGroup.create(placement, adunitGroup);
        } else {
            if (adunitGroup.adunits == null || adunitGroup.adunits.isEmpty()) {
                return null;
            }
            // Sequential cache is chosen only when the flag survived the eCPM conflict check
            // above; otherwise the plain parallel group is built.
            if (adunitGroup.isSequentialCache) {
                return new AdInstanceGroupSequential(placement, adunitGroup);
            } else {
                return new AdInstanceGroup(placement, adunitGroup);
            }
        }
    }

    /**
     * Returns the first adunit whose floorLevel equals the given level, or null. The caller only
     * passes a non-null saved level, which matters because equals is called on that argument.
     */
    private Adunit findAdunitByFloorLevel(AdunitGroup group, String floorLevel) {
        List<Adunit> adunitList = group.adunits;
        if (adunitList == null) {
            return null;
        }
        for (Adunit adunit : adunitList) {
            if (floorLevel.equals(adunit.floorLevel)) {
                return adunit;
            }
        }
        return null;
    }


    /**
     * The lowest tier means the smallest priority number. With priorities 3, 1, 1 the first adunit
     * with priority 1 is kept, because ties do not replace the current pick.
     */
    private Adunit findLowestPriorityAdunit(AdunitGroup group) {
        Adunit lowest = null;
        List<Adunit> adunitList = group.adunits;
        if (adunitList == null || adunitList.isEmpty()) {
            return null;
        }
        for (Adunit adunit : group.adunits) {
            if (lowest == null || adunit.priority < lowest.priority) {
                lowest = adunit;
            }
        }
        return lowest;
    }

    /**
     * Chooses one main adunit and adds at most one backup, then records the starting floor in a
     * new AdLoadStatistics. The constructor runs this only when the dynamic floor is enabled and
     * the group does not use the eCPM multiplier. `name` is read here, so it must already be set,
     * which the constructor does before calling.
     */
    private void initDynamicFloorInstances(Placement placement, AdunitGroup adunitGroup) {
        Adunit selectedAdunit = null;

        // 1. 尝试使用保存的档位
        String savedFloorLevel = AdDynamicFloorManager.getSavedFloorLevel(
                placement.getAdType(), placement.getSlot(), name);

        // A saved level that no longer matches any adunit counts as invalid, and selection falls
        // through to the middle tier below.
        if (savedFloorLevel != null) {
            selectedAdunit = findAdunitByFloorLevel(adunitGroup, savedFloorLevel);
            if (selectedAdunit != null) {
                LogTool.i(TAG, "动态底价模式: 使用保存的档位=%s (priority=%d, ecpm=%.2f)",
                        savedFloorLevel, selectedAdunit.priority, selectedAdunit.ecpm);
            } else {
                LogTool.w(TAG, "动态底价模式: 保存的档位'%s'未找到，降级为中间档位", savedFloorLevel);
            }
        }

        // 2. 无保存档位或档位无效，使用中间档位
        if (selectedAdunit == null) {
            // selectedAdunit is non-null here only if the adunit list has entries. An empty or
            // null list leads to the traditional fallback at the end of this method.
            selectedAdunit = selectMiddleTierAdunit(adunitGroup);
            if (selectedAdunit != null) {
                LogTool.i(TAG, "动态底价模式: 使用默认中间档位=%s (priority=%d, ecpm=%.2f)",
                        selectedAdunit.floorLevel, selectedAdunit.priority, selectedAdunit.ecpm);
            }
        }

        // 3. 创建主 AdInstance
        if (selectedAdunit != null) {
            // 创建主 AdInstance
            AdInstance mainInstance = createAdInstanceBy(placement.getAdType(), selectedAdunit);
            if (mainInstance != null) {
                // The group is attached before the instance is added, and the main instance is
                // explicitly marked as not a backup.
                mainInstance.initWithAdInstanceGroup(this);
                mainInstance.setBackup(false);
                this.adInstanceList.add(mainInstance);
                LogTool.d(TAG, "创建主AdInstance: %s:%s",
                        selectedAdunit.partner, selectedAdunit.id);
            }

            // 4. 创建最低档位 backup（如果当前档位不是最低档位）
            Adunit lowestAdunit = findLowestPriorityAdunit(adunitGroup);
            // Worked example with priorities 1, 2, 3 and no saved level. The middle tier is
            // priority 2, so the priority-1 adunit becomes the backup with its own ecpm as the
            // floor. If the main pick is already priority 1 with ecpm 0.5, a second instance of
            // the same adunit is made with floor 0. If that ecpm is 0, no backup is made. equals
            // is used, so this depends on Adunit's equality.
            if (lowestAdunit != null && !selectedAdunit.equals(lowestAdunit)) {
                // 当前不是最低档位，需要创建最低档位 backup
                AdInstance backupInstance = createAdInstanceBy(placement.getAdType(), lowestAdunit);
                if (backupInstance != null) {
                    backupInstance.initWithAdInstanceGroup(this);
                    backupInstance.setBackup(true);
                    // 设置 backup 的 dynamicFloor 为其 ecpm
                    backupInstance.setDynamicFloor((float) lowestAdunit.ecpm);
                    this.adInstanceList.add(backupInstance);
                    LogTool.i(TAG, "动态底价模式: 创建最低档位backup (floorLevel=%s, ecpm=%.2f)",
                            lowestAdunit.floorLevel, lowestAdunit.ecpm);
                }
            } else if (selectedAdunit.ecpm > 0) {
                // 当前已是最低档位但 ecpm > 0，创建一个底价为 0 的 backup
                AdInstance zeroFloorBackup = createAdInstanceBy(placement.getAdType(), selectedAdunit);
                // This creates a second AdInstance for the very same adunit, so the list holds two
                // instances of one adunit that differ only in the backup flag and dynamic floor.
                if (zeroFloorBackup != null) {
                    zeroFloorBackup.initWithAdInstanceGroup(this);
                    zeroFloorBackup.setBackup(true);
                    // 底价为 0，任何有效 eCPM 都会满足此门槛
                    zeroFloorBackup.setDynamicFloor(0.0F);
                    this.adInstanceList.add(zeroFloorBackup);
                    LogTool.i(TAG, "动态底价模式: 创建零底价backup (ecpm=%.2f -> dynamicFloor=0)",
                            selectedAdunit.ecpm);
                }
            } else {
                LogTool.d(TAG, "当前是最低档且ecpm=0, 无需创建backup");
            }

            // 5. 初始化 AdLoadStatistics
            AdLoadStatistics statistics = new AdLoadStatistics(
                    placement.getAdType(), placement.getSlot(), name);
            // The statistics start at the selected tier, using its ecpm as the current dynamic
            // floor. AdDynamicFloorManager.recordLoadResult later works from this record.
            statistics.setCurrentFloorLevel(selectedAdunit.floorLevel);
            statistics.setCurrentDynamicFloor((float) selectedAdunit.ecpm);
            statistics.setFloorInitialized(true);
            // dynamicFloorConfig is non-null here because this method runs only when the
            // constructor saw the dynamic floor enabled.
            AdDynamicFloorManager.putStatistics(statistics, adunitGroup.dynamicFloorConfig.maxStatisticsWindow);

            LogTool.i(TAG, "动态底价模式初始化完成: adInstanceList.size=%d, currentLevel=%s",
                    adInstanceList.size(), selectedAdunit.floorLevel);
        } else {
            com.velsavan.ad.common.LogTool.e(TAG, "动态底价模式: 未找到有效档位，降级为传统模式");
            // Falls back to creating every adunit's instance as in traditional mode. The adunit
            // list is empty or null in this case, because both selection paths returned null.
            initTraditionalInstances(placement, adunitGroup);
        }
    }

    /**
     * 处理实例加载时同步返回的错误，回写到手动加载上下文和 eCPM 底价管理器。
     *
     * @param adunitGroup 组配置
     * @param context     加载上下文
     * @param instance    加载失败的实例
     * @param error       加载过程产生的错误
     */
    public static void notifyForSyncError(AdunitGroup adunitGroup, AdPlacementLoadContext context,
                                         AdInstance instance, AdError error) {
        if (error == null) {
            return;
        }

        // With a manual tracker, ALREADY_LOADED is reported as a success and IS_LOADING is left
        // for the async callback. Any other error reaches the manager only under the eCPM
        // multiplier strategy. For example, a non-eCPM group with a tracker and a network error
        // skips the bracket and goes straight to onManualLoadInstanceFailed at the end.
        int sdkErrorCode = error.getErrorCode();
        // All three of context, tracker and instance must be present, or every tracker write below
        // is skipped.
        boolean hasManualTracker = context != null && context.hasManualLoadTracker() && instance != null;
        if (hasManualTracker) {
            if (sdkErrorCode == AdError.ERROR_CODE_ALREADY_LOADED) {
                // 视为成功回写
                context.onManualLoadInstanceSuccess(instance);
                return;
            }
            if (sdkErrorCode == AdError.ERROR_CODE_IS_LOADING) {
                // SYNC 成功不处理，等待异步回调
                return;
            }
        }

        boolean isNoticeForSync = shouldNotifyManagerForSyncError(adunitGroup, error);

        boolean needHandleManual = isNoticeForSync && hasManualTracker;

        // The failure is reported inside a beginFallback/endFallback pair, and the finally block
        // closes the pair even if the tracker or manager call throws.
        if (needHandleManual) {
            // 开始 fallback
            context.beginFallback();
        }
        try {
            if (needHandleManual) {
                context.onManualLoadInstanceFailed(instance, error);
            }

            if (isNoticeForSync) {
                AdEcpmFloorManager.getInstance().onInstanceLoadFailed(instance);
            }
        } finally {
            if (needHandleManual) {
                // 结束 fallback
                context.endFallback();
            }
        }

        // Reached only when the manager path was not taken, so each failure is reported to the
        // tracker exactly once.
        if (!needHandleManual && hasManualTracker) {
            // 传递给外部
            context.onManualLoadInstanceFailed(instance, error);
        }
    }

    /**
     * Sorts a copy by ascending priority and takes index size / 2, leaving the config list's order
     * untouched. Priorities 1, 2, 3 give index 1, which is priority 2. Four adunits with
     * priorities 1, 2, 3, 4 give index 2, which is priority 3, the upper of the two middle
     * entries.
     */
    private Adunit selectMiddleTierAdunit(AdunitGroup adunitGroup) {
        List<Adunit> adunits = adunitGroup.adunits;
        if (adunits == null || adunits.isEmpty()) {
            return null;
        }
        // 按 priority 排序
        List<Adunit> sorted = new ArrayList<>(adunitGroup.adunits);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.priority, b.priority));

        // 返回中间位置
        return sorted.get(sorted.size() / 2);
    }

    /**
     * Returns true only for an eCPM multiplier group with a real failure code. Null arguments,
     * other strategies, IS_LOADING and ALREADY_LOADED all return false.
     */
    public static boolean shouldNotifyManagerForSyncError(AdunitGroup adunitGroup, AdError error) {
        if (adunitGroup != null && error != null) {
            if (!adunitGroup.isEcpmMultiplierStrategy()) {
                return false;
            }
            int errorCode = error.getErrorCode();
            if (errorCode != AdError.ERROR_CODE_IS_LOADING && errorCode != AdError.ERROR_CODE_ALREADY_LOADED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on the placement field being set first, because bidding adunits are handed to
     * getPlacement().getAdBidInstanceGroup() rather than kept in this group's list. An adunit
     * whose creation fails is logged and skipped. A null adunits list would throw here.
     */
    private void initTraditionalInstances(Placement placement, AdunitGroup adunitGroup) {
        for (Adunit adunit : adunitGroup.adunits) {
            AdInstance instance = createAdInstanceBy(placement.getAdType(), adunit);
            if (instance == null) {
                com.velsavan.ad.common.LogTool.e(TAG, "initTraditionalInstances, Failed to create ad instance by adunit: " + adunit.partner + ":" + adunit.id);
            } else {
                instance.initWithAdInstanceGroup(this);
                if (adunit.isBidding) {
                    getPlacement().getAdBidInstanceGroup().registerBidInstance(instance);
                    com.velsavan.ad.common.LogTool.e(TAG, "initTraditionalInstances, register bidding instance on ad unit: " + adunit.partner + ":" + adunit.id + " to placement.getAdBidInstanceGroup()");
                } else {
                    adInstanceList.add(instance);
                }
            }
        }
    }

    // 功能：记录AdInstanceGroup缓存过程中的信息
    public void addAdCacheRecord(String key, String message) {
        // Cache records are written only when a placement is attached; otherwise they are dropped.
        if (placement != null) {
            placement.addAdCacheRecord(key, message);
        }
    }

    /**
     * Null instances are ignored, so this path never adds the nulls that cacheAllInstance guards
     * against.
     */
    public void addInstance(AdInstance adInstance) {
        if (adInstance != null) {
            adInstanceList.add(adInstance);
        }
    }

    /**
     * 使用新的加载上下文缓存实例，并把加载结果回调给 listener。
     * @param listener 加载结果回调，可为 null
     */
    public void cache(ManualLoadTrackerInterface listener) {
        // A fresh context is built per call, so trackers from earlier cache calls are no longer
        // fed by this group once cacheWithContext replaces the stored context.
        AdPlacementLoadContext context = new AdPlacementLoadContext();
        if (listener != null) {
            context.setManualLoadTracker(listener);
            context.startManualLoad();
        }
        cacheWithContext(context);
        // 无实例开始加载：回调失败
        if (listener != null && context.getManualLoadStartCount() == 0) {
            // A start count of zero means no instance was registered with the tracker. That
            // happens with an empty list, or when every instance was filtered out. The listener
            // then gets one failure with a null instance instead of waiting for callbacks that
            // will never come.
            listener.onInstanceLoadFailed(null, AdError.zadCacheError(AdError.ERROR_CODE_NULL_INSTANCE, "No instance to load"));
        }
    }

    /**
     * Runs without any tracker. The stored context becomes null, so fallback tracking and manual
     * callbacks are off for this round.
     */
    public void cache() {
        cacheWithContext(null);
    }

    /**
     * Scans the list once and applies, in order: quality filter, show-rate block, cacheability,
     * already cached, partner already ready, already loading, and the eCPM decision. Instances
     * that survive all checks are collected first and loaded afterwards in a second loop. Backup
     * instances are never loaded by this method. Under the eCPM strategy, the manager is asked to
     * handle the group's backups before the scan.
     */
    public void cacheAllInstance() {
        String adInstanceIds = "";
        boolean showRateEnabled = isShowRateEnabled();
        boolean fallbackContext = usePlacementContext();
        // The earlier-group failure flag is read from the context only when show-rate tracking is
        // active. It is passed to the show-rate block check below.
        boolean hasPreviousGroupFailed = fallbackContext && placementLoadContext.isFallbackTriggered();

        if (adunitGroup.isEcpmMultiplierStrategy()) {
            // 确保本组 backup 的加载
            AdEcpmFloorManager.getInstance().ensureBackupLoadingForGroup(this, "cache_cycle_empty_pool");
        }

        // Before any new load, a tracked eCPM round reports state that already exists. A ready
        // main ends the wait at once. Otherwise instances already loading are registered, and a
        // ready backup is reported as success while a main is still loading.
        if (adunitGroup.isEcpmMultiplierStrategy() && hasManualLoadContext()) {
            Placement.EcpmCacheState ecpmCacheState = placement.getEcpmCacheStateForGroup(this);
            if (ecpmCacheState.hasReadyMain) {
                AdInstance readyMain = placement.getRuntimeReadyMainCachedAdInstanceForGroup(this);
                if (readyMain != null) {
                    placementLoadContext.registerManualLoadInstance(readyMain);
                    placementLoadContext.onManualLoadInstanceSuccess(readyMain);
                }
            } else {
                // 已在加载中的实例注册到 tracker
                for (AdInstance inst : getAdInstanceList()) {
                    if (inst != null && inst.isLoading()) {
                        placementLoadContext.registerManualLoadInstance(inst);
                    }
                }
                if (ecpmCacheState.hasReadyBackup && ecpmCacheState.hasLoadingMain) {
                    // 主实例仍在加载时，以第一个已就绪的 backup 回调成功
                    for (AdInstance inst : getAdInstanceList()) {
                        // Only the first ready backup in list order is reported. break stops a
                        // second success from reaching the tracker.
                        if (inst != null && inst.isBackup() && inst.isReady()) {
                            placementLoadContext.registerManualLoadInstance(inst);
                            placementLoadContext.onManualLoadInstanceSuccess(inst);
                            break;
                        }
                    }
                }
            }
        }

        List<AdInstance> loadables = new ArrayList<>();
        for (AdInstance adInstance : getAdInstanceList()) {
            if (adInstance == null) {
                // adInstanceIds stays empty when no instance has an adunit, so the list could be
                // rebuilt for each null entry in that case.
                if (adInstanceIds.isEmpty()) {
                    // 打印一次已有广告实例列表
                    for (AdInstance inst : getAdInstanceList()) {
                        if (inst != null && inst.adunit != null) {
                            adInstanceIds += "'" + inst.adunit.id + "' ";
                        }
                    }
                    addAdCacheRecord("AdInstanceGroup_" + name, "AdInstanceGroup " + name + " found null adInstance, current adInstances: " + adInstanceIds);
                }
                com.velsavan.ad.common.LogTool.e("tortanix", "AdInstanceGroup " + name + " found null adInstance");
                continue;
            }
            // Quality filtering applies to backups as well, and it runs before the backup check
            // that follows.
            if (!com.velsavan.ad.manager.AdQualityManager.getInstance()
                    .isAdunitAllowed(adInstance.adunit, getPlacement().getAdType())) {
                LogTool.d(TAG, "cacheAllInstance: skip quality filtered " + adInstance.adunit.id);
                addAdCacheRecord("AdInstance_" + adInstance.adunit.id, "qualityLevel=" + com.velsavan.ad.manager.AdQualityManager.getInstance().getQualityLevel()
                        + " rejects adunitQualityLevel=" + adInstance.adunit.qualityLevel + " " + adInstance.adunit.id);
                continue;
            }
            if (!adInstance.isBackup()) {
                // 展示频次拦截
                if (showRateEnabled && !adunitGroup.isEcpmMultiplierStrategy()) {
                    // eCPM groups skip show-rate blocking here. prepareForLoadWithContext likewise
                    // leaves them out of the group budget.
                    AdError blockedError = AdShowRateManager.shouldBlockLoad(adInstance, hasPreviousGroupFailed);
                    if (blockedError != null) {
                        LogTool.d(TAG, "cacheAllInstance: skip blocked instance " + adInstance.adunit.id);
                        addAdCacheRecord("AdInstance_" + adInstance.adunit.id, blockedError.getErrorMessage());
                        continue;
                    }
                }

                // 判断是否需要加载此广告
                if (!getPlacement().checkAdInstanceCacheable(adInstance)) {
                    com.velsavan.ad.common.LogTool.e("tortanix", "checkAdInstanceCacheable failed, skip adinstance: " +
                            adInstance.adunit.partner + " : " + adInstance.adunit.id);
                    addAdCacheRecord("AdInstance_" + adInstance.adunit.id, "adInstance " + adInstance.adunit.id + " checked failed" );
                    continue;
                }

                // Covers this exact instance; the partner check below covers other instances from
                // the same partner.
                if (getPlacement().hasCachedAdInstance(adInstance)) {
                    com.velsavan.ad.common.LogTool.e("tortanix", "hasCachedAdInstance, skip adinstance: " + adInstance.adunit.partner + " : " + adInstance.adunit.id);
                    addAdCacheRecord("AdInstance_" + adInstance.adunit.id, "adInstance " + adInstance.adunit.id + " has already cached" );
                    continue;
                }

                // Skip if same partner already has a READY cached instance.
                // For EcpmMultiplier groups, only ready main instances of the partner are checked.
                boolean partnerReady = adunitGroup.isEcpmMultiplierStrategy()
                        ? getPlacement().hasReadyMainCachedAdInstanceForPartner(adInstance.adunit.partner, adInstance)
                        : getPlacement().hasReadyCachedAdInstanceForPartner(adInstance.adunit.partner);
                // Under the eCPM strategy only a ready main instance of the partner blocks, so a
                // ready backup of the same partner does not stop a main load.
                if (partnerReady) {
                    LogTool.d(TAG, "Skip " + adInstance.adunit.id + " - partner "
                            + adInstance.adunit.partner + " already has cached instance");
                    addAdCacheRecord("AdInstance_" + adInstance.adunit.id, "partner " + adInstance.adunit.partner + " already has cached instance");
                    continue;
                }

                // A load already in progress is not restarted. Registering it lets the tracker
                // still wait for its callback.
                if (adInstance.isLoading()) {
                    // 已在加载中的实例也注册到 tracker
                    if (hasManualLoadContext()) {
                        placementLoadContext.registerManualLoadInstance(adInstance);
                    }
                    continue;
                }

                // eCPM 乘数jilue模式：检查是否允许加载此层级
                if (adunitGroup.isEcpmMultiplierStrategy()) {
                    AdEcpmFloorManager.LoadDecision decision =
                            AdEcpmFloorManager.getInstance().evaluateLoadInstance(adInstance);
                    if (decision == AdEcpmFloorManager.LoadDecision.STOP_GROUP) {
                        // STOP_GROUP ends the whole scan, but instances already collected in
                        // loadables are still loaded below.
                        break;
                    }
                    if (decision != AdEcpmFloorManager.LoadDecision.LOAD) {
                        continue;
                    }
                }

                if (hasManualLoadContext()) {
                    placementLoadContext.registerManualLoadInstance(adInstance);
                }
                // The instance is registered with the tracker before its load starts, so a
                // synchronous callback cannot arrive before registration.
                loadables.add(adInstance);
            }
        }

        // 批量加载；被展示频次拦截的实例不计入 trackInstance
        for (AdInstance adInstance : loadables) {
            // The blocked state is read again at load time, so an instance that is blocked for
            // load is not counted toward the fallback failure budget.
            boolean isShowRateBlockedLoad = showRateEnabled && AdShowRateManager.isBlockedForLoad(adInstance);
            if (fallbackContext && isFallbackEligible(adInstance) && !isShowRateBlockedLoad) {
                placementLoadContext.trackInstance(adInstance.adunit.id);
            }

            // A non-null result means the load failed synchronously, and no async callback is
            // expected for it.
            AdError cacheError = adInstance.checkAndCache();
            if (cacheError != null) {
                addAdCacheRecord("AdInstance_" + adInstance.adunit.id, cacheError.getErrorMessage());
                // 取消之前的 trackInstance（只针对 eligible 实例）
                if (fallbackContext && isFallbackEligible(adInstance) && !isShowRateBlockedLoad) {
                    // Untracking keeps the fallback count waiting only on instances that actually
                    // started. Otherwise shouldTriggerFallback could never see every tracked
                    // instance as finished.
                    placementLoadContext.untrackInstance(adInstance.adunit.id);
                }

                // 同步错误回写
                notifyForSyncError(adunitGroup, placementLoadContext, adInstance, cacheError);
            }
        }
        // 清除组级缓存记录
        removeAdCacheRecord("AdInstanceGroup_" + name);
    }

    /**
     * Also records the start in the log. An empty list only writes a cache record and returns, so
     * the listener-based cache() then reports its no-instance failure.
     */
    public void cacheWithContext(AdPlacementLoadContext placementLoadContext) {
        // Stored before anything else, so the load callbacks from this round see this context.
        this.placementLoadContext = placementLoadContext;

        String message = "AdInstanceGroup " + this.placement.getAdType() + ", " + this.placement.getSlot() + ", " + adunitGroup.name + " start cache...";
        LogTool.i(TAG, message + ",    isSequentialCache : " + adunitGroup.isSequentialCache);

        if (adInstanceList == null || adInstanceList.isEmpty()) {
            // 原则上不应该出现这种情况
            addAdCacheRecord("AdInstanceGroup_" + name, "adInstanceList is empty");
            return;
        }
        cacheAllInstance();
    }

    /**
     * Chooses the creator by the placement's ad type string and returns null, with a log, for any
     * other type. The banner creator is the only one not given the adunit group.
     */
    public AdInstance createAdInstanceBy(String adType, Adunit adunit) {
        if ("appOpen".equals(adType)) {
            return AdInstanceCreator.createAppOpen(adunit, this, adunitGroup);
        } else if ("interstitial".equals(adType)) {
            return AdInstanceCreator.createInterstitial(adunit, this, adunitGroup);
        } else if ("rewardedVideo".equals(adType)) {
            return AdInstanceCreator.createRewardedVideo(adunit, this, adunitGroup);
        } else if ("banner".equals(adType)) {
            return AdInstanceCreator.createBanner(adunit, this);
        } else if ("native".equals(adType)) {
            return AdInstanceCreator.createNative(adunit, this, adunitGroup);
        } else if ("mrec".equals(adType)) {
            return AdInstanceCreator.createMrec(adunit, this, adunitGroup);
        }
        com.velsavan.ad.common.LogTool.e(TAG, "Failed to createAdInstanceBy: " + adunit.partner + ":" + adunit.id);
        return null;
    }

    /**
     * Same creation as the traditional path but with an explicit backup flag. It does not add the
     * instance to the list; the caller decides where it goes.
     */
    public AdInstance createAdInstanceForEcpmFloor(String adType, Adunit adunit, boolean isBackup) {
        AdInstance adInstance = createAdInstanceBy(adType, adunit);
        if (adInstance != null) {
            adInstance.initWithAdInstanceGroup(this);
            adInstance.setBackup(isBackup);
        }
        return adInstance;
    }

    public List<AdInstance> getAdInstanceList() {
        return adInstanceList;
    }

    public AdunitGroup getAdunitGroup() {
        return adunitGroup;
    }

    public String getName() {
        return name;
    }

    public Placement getPlacement() {
        return placement;
    }

    public AdPlacementLoadContext getPlacementLoadContext() {
        return placementLoadContext;
    }

    /**
     * True only when a context exists and carries a manual tracker. Every tracker write in this
     * class is guarded by this or an equivalent check.
     */
    public boolean hasManualLoadContext() {
        return placementLoadContext != null && placementLoadContext.hasManualLoadTracker();
    }

    public boolean isEmpty() {
        return adInstanceList.isEmpty();
    }

    /**
     * 判断此实例是否有资格计入 fallback 计数。
     * 委托给 AdShowRateManager 判断。
     */
    public boolean isFallbackEligible(AdInstance adInstance) {
        return AdShowRateManager.isFallbackEligible(adInstance);
    }

    public boolean isShowRateEnabled() {
        return AdShowRateManager.isShowRateEnabled(adunitGroup);
    }

    /**
     * The base group reports false for each of these type checks, so getDebugTitle labels it "P".
     */
    public boolean isBiddingGroup() {
        return false;
    }

    public boolean isSequentialGroup() {
        return false;
    }

    /**
     * 是否是 Unified S2S 模式的 group
     */
    public boolean isUnifiedS2SGroup() {
        return false;
    }

    @Override
    public void onAdClicked(AdInstance adInstance) {

    }

    /**
     * Resets the instance so it can load again, then starts a placement cache without the load
     * interval when auto-cache is enabled.
     */
    @Override
    public void onAdClosed(AdInstance adInstance) {
        adInstance.resetAdStatus();
        if (placement.getPlacementManager().isAutoCacheEnabled()) {
            placement.cacheWithoutLoadInterval();
        }
    }

    /**
     * Dereferences error and adInstance.adunit, so both must be non-null. First, a show-rate
     * failure is recorded; once every tracked instance has failed and no ready ad exists, fallback
     * across the whole placement starts. Then the failure is reported to the tracker and the floor
     * managers, in the same bracket that notifyForSyncError uses.
     */
    @Override
    public void onAdLoadFailed(AdInstance adInstance, AdError error) {
        LogTool.d(TAG,
                "onAdLoadFailed: slot-group: %s:%s - instance: %s:%s errorMessage: %s",
                placement.getSlot(), getName(),
                adInstance.adunit.partner, adInstance.adunit.id, error.getErrorMessage());
        // 展示频次：按 instance 去重记录 + 判断是否触发 fallback
        if (usePlacementContext() && isFallbackEligible(adInstance)) {
            // recordFailure returns false for an id this context does not expect, which is a
            // callback from an older round. It must not count toward the current fallback.
            if (!placementLoadContext.recordFailure(adInstance.adunit.id)) {
                // stale callback，忽略
                LogTool.d(TAG, "onAdLoadFailed: stale callback for " + adInstance.adunit.id + ", skip fallback check");
            } else if (placementLoadContext.shouldTriggerFallback()
                    && !placement.hasRuntimeReadyAdOnAdThread()) {
                // 所有追踪的 instance 都已失败，且当前没有可直接使用的广告，触发全 placement fallback 补充加载
                LogTool.i(TAG, "onAdLoadFailed: trigger global fallback load for blocked instances");
                // The fallback is skipped while the placement already has an ad ready to show, so
                // a failed extra load never triggers more loading.
                placement.triggerGlobalFallback(placementLoadContext);
            }
        }

        // The bracketed path runs only for eCPM groups with a tracker. Other tracked groups get
        // the plain forward at the end.
        boolean hasRegisterManualCallback = adunitGroup.isEcpmMultiplierStrategy() && hasManualLoadContext();
        if (hasRegisterManualCallback) {
            placementLoadContext.beginFallback();
        }
        try {
            if (hasRegisterManualCallback) {
                placementLoadContext.onManualLoadInstanceFailed(adInstance, error);
            }
            // eCPM 乘数jilue模式：通知EcpmFloorManager处理加载失败
            if (adunitGroup.isEcpmMultiplierStrategy()) {
                // The eCPM and dynamic floor paths are exclusive. A dynamic floor config is
                // ignored under the eCPM strategy, and backup failures never feed the dynamic
                // floor statistics.
                AdEcpmFloorManager.getInstance().onInstanceLoadFailed(adInstance);
            } else if (!adInstance.isBackup() && adunitGroup.dynamicFloorConfig != null && adunitGroup.dynamicFloorConfig.getEnabled()) {
                // 动态底价jilue: 仅主实例加载失败时记录结果并尝试加载 backup
                AdDynamicFloorManager.recordLoadResult(this, false);
                // Runs after the failure is recorded, so the backup load sees the updated floor
                // state.
                tryTriggerBackupLoad();
            }
        } finally {
            if (hasRegisterManualCallback) {
                // 结束 fallback
                placementLoadContext.endFallback();
            }
        }
        // Without this, tracked non-eCPM groups would never report async failures to the tracker.
        if (!hasRegisterManualCallback && hasManualLoadContext()) {
            // 透传给外部
            placementLoadContext.onManualLoadInstanceFailed(adInstance, error);
        }
    }

    /**
     * The tracker is told first, then the show-rate record, then the floor managers. The placement
     * gets the instance last.
     */
    @Override
    public void onAdLoadSucceed(AdInstance adInstance) {
        if (hasManualLoadContext()) {
            // Backups are reported too, so a backup load can end a manual wait.
            placementLoadContext.onManualLoadInstanceSuccess(adInstance);
        }
        // 展示频次：按 instance 去重记录
        if (usePlacementContext() && isFallbackEligible(adInstance)) {
            if (!placementLoadContext.recordSuccess(adInstance.adunit.id)) {
                // stale callback，忽略
                LogTool.d(TAG, "onAdLoadSucceed: ignore stale callback for " + adInstance.adunit.id);
            }
        }
        if (adunitGroup.isEcpmMultiplierStrategy()) {
            AdEcpmFloorManager ecpmFloorManager = AdEcpmFloorManager.getInstance();
            ecpmFloorManager.onInstanceLoadSucceeded(adInstance);
            ecpmFloorManager.tryRecordEcpmOnLoadSuccess(adInstance);
        } else if (!adInstance.isBackup() && adunitGroup.dynamicFloorConfig != null && adunitGroup.dynamicFloorConfig.getEnabled()) {
            // 动态底价jilue: 仅记录主实例的加载成功
            AdDynamicFloorManager.recordLoadResult(this, true);
        }
        // Every successful load is handed to the placement, including backups and stale callbacks.
        placement.addAdInstance(adInstance);
    }

    @Override
    public void onAdOpened(AdInstance adInstance) {

    }

    /**
     * The instance that failed to open is dropped from the placement. It stays in this group's
     * list.
     */
    @Override
    public void onAdOpenFailed(AdInstance adInstance, String errMsg) {
        placement.removeInstance(adInstance);
    }

    @Override
    public void onAdRewarded(AdInstance adInstance) {

    }

    // 功能：加载前统计本组可参与 fallback 的实例数
    public void prepareForLoadWithContext(AdPlacementLoadContext context) {
        // eCPM 模式不做 group 统一预算阻塞。
        if (adunitGroup.isEcpmMultiplierStrategy()) {
            return;
        }
        if (context == null || !isShowRateEnabled()) {
            return;
        }

        // Counts loadable, quality-allowed main instances. Those that are not fallback-eligible
        // are ignored; eligible ones are split by whether show-rate blocks them. Example: three
        // mains, one ineligible and two eligible and both blocked, gives ignored 1, eligible 2,
        // unblocked 0. The group is then marked blocked instead of adding to the unblocked count.
        int eligibleFallbackCount = 0;
        int ignoredFallbackCount = 0;
        int unblockedFallbackCount = 0;
        for (AdInstance inst : getAdInstanceList()) {
            if (inst == null || inst.isBackup()) {
                continue;
            }
            Placement placement = getPlacement();
            if (placement != null && !com.velsavan.ad.manager.AdQualityManager.getInstance()
                    .isAdunitAllowed(inst.adunit, placement.getAdType())) {
                continue;
            }
            if (isFallbackEligible(inst)) {
                eligibleFallbackCount++;
                if (!AdShowRateManager.isBlockedForLoad(inst)) {
                    unblockedFallbackCount++;
                }
            } else {
                ignoredFallbackCount++;
            }
        }
        // Ignored instances are added even when the group has no eligible ones; the return below
        // comes after this call.
        context.addIgnoredLoadableCount(ignoredFallbackCount);

        // With no eligible instance the group adds nothing to the eligible budget, so it can
        // neither block nor count toward fallback.
        if (eligibleFallbackCount == 0) {
            return;
        }
        context.addEligibleCount(eligibleFallbackCount);
        if (unblockedFallbackCount == 0) {
            // 全员阻塞：标记本组 blocked
            context.markGroupBlocked(this);
        } else {
            context.addDeclaredUnblockedCount(unblockedFallbackCount);
        }
    }

    /**
     * 清除之前记录在缓存机制中的记录
     */
    public void removeAdCacheRecord(String key) {
        if (placement != null) {
            placement.removeAdCacheRecord(key);
        }
    }

    /**
     * Under the eCPM strategy only, swaps a timed-out instance for a fresh one at the same index,
     * keeping list order and backup status. The last floor values and the dynamic floor are copied
     * over. Returns null when the instance is not in this list or creation fails, and then leaves
     * the list unchanged.
     */
    public AdInstance replaceTimedOutEcpmInstance(AdInstance timedOutInstance) {
        if (timedOutInstance == null || adunitGroup == null || !adunitGroup.isEcpmMultiplierStrategy()) {
            return null;
        }

        // indexOf uses equals, so the first matching entry is the one replaced.
        int index = adInstanceList.indexOf(timedOutInstance);
        if (index < 0) {
            return null;
        }

        AdInstance replacement;
        try {
            // The placement's ad type is preferred; the old instance's own type is used only when
            // no placement is attached.
            String adType = placement != null ? placement.getAdType() : timedOutInstance.getAdType();
            replacement = createAdInstanceForEcpmFloor(adType, timedOutInstance.adunit, timedOutInstance.isBackup());
        } catch (Throwable throwable) {
            com.velsavan.ad.common.LogTool.e(TAG, "replaceTimedOutEcpmInstance create failed: " + throwable.getMessage());
            return null;
        }

        if (replacement == null) {
            return null;
        }

        // Copying the floor state lets the eCPM manager treat the replacement as the same tier it
        // replaces.
        replacement.lastFloorSourceValue = timedOutInstance.lastFloorSourceValue;
        replacement.lastFloorMultiplier = timedOutInstance.lastFloorMultiplier;
        replacement.lastFloorRound = timedOutInstance.lastFloorRound;
        replacement.lastFloorFallbackTier = timedOutInstance.lastFloorFallbackTier;
        Float dynamicFloor = timedOutInstance.getDynamicFloor();
        if (dynamicFloor != null) {
            replacement.setDynamicFloor(dynamicFloor);
        } else {
            replacement.resetDynamicFloor();
        }

        // Move any accumulated per-instance records to the replacement.
        timedOutInstance.transferPendingCacheRecordsTo(replacement);
        // The replacement is created and its state copied before it goes into the list, so the
        // list never holds a half-built instance.
        adInstanceList.set(index, replacement);
        // Posted on the default EventBus after the swap, so any debug view reads the new list.
        EventBus.getDefault().post(new RefreshDebugViewMessage());
        return replacement;
    }

    /**
     * 对被展示频次拦截的主实例进行补加载。
     * 补加载时注册到 tracker 参与回调统计。
     */
    public void triggerShowRateFallbackLoad(AdPlacementLoadContext context) {
        // Loads only the main instances that show-rate blocked during the normal pass, and only
        // when the placement has no ad ready. Each blocked instance still has to pass the
        // cacheability, already-cached and partner-ready checks again.
        if (context == null || !isShowRateEnabled()) {
            return;
        }
        if (placement.hasRuntimeReadyAdOnAdThread()) {
            return;
        }

        // The bracket opens only with a tracker, and the matching endFallback at the end uses the
        // same check, so the pair stays balanced.
        if (context.hasManualLoadTracker()) {
            context.beginFallback();
        }
        for (AdInstance adInstance : getAdInstanceList()) {
            if (adInstance.isBackup()) {
                continue;
            }
            if (!com.velsavan.ad.manager.AdQualityManager.getInstance()
                    .isAdunitAllowed(adInstance.adunit, getPlacement().getAdType())) {
                continue;
            }
            // 只补加载被展示频次拦截的实例
            if (!AdShowRateManager.isBlockedForLoad(adInstance)) {
                continue;
            }
            // Ready partners and cached instances are checked again because other loads may have
            // finished since the first pass.
            if (!getPlacement().checkAdInstanceCacheable(adInstance) || getPlacement().hasCachedAdInstance(adInstance)) {
                continue;
            }
            if (getPlacement().hasReadyCachedAdInstanceForPartner(adInstance.adunit.partner)) {
                continue;
            }
            LogTool.d(TAG, "triggerShowRateFallbackLoad: loading blocked instance " + adInstance.adunit.id);
            if (context.hasManualLoadTracker()) {
                context.registerManualLoadInstance(adInstance);
            }
            AdError cacheError = adInstance.checkAndCache();
            if (cacheError != null) {
                notifyForSyncError(adunitGroup, context, adInstance, cacheError);
            }
        }
        if (context.hasManualLoadTracker()) {
            context.endFallback();
        }
    }

    /**
     * 动态底价jilue：主实例加载失败后尝试加载 backup
     */
    private void tryTriggerBackupLoad() {
        // Loads the first backup in list order after a main instance failed. In dynamic floor mode
        // there is at most one backup.
        if (adunitGroup.dynamicFloorConfig == null
                || !adunitGroup.dynamicFloorConfig.getEnabled()) {
            return;
        }
        // Each return path below closes the fallback bracket it opened, so the context is never
        // left inside a fallback.
        boolean trackDynamicFallback = hasManualLoadContext();
        if (trackDynamicFallback) {
            placementLoadContext.beginFallback();
        }
        // 查找目前的backup
        AdInstance backup = null;
        for (AdInstance inst : getAdInstanceList()) {
            if (inst.isBackup()) {
                backup = inst;
                break;
            }
        }

        // A missing backup means nothing to load. A backup that is already ready is reported to
        // the tracker as a success instead of being loaded again.
        if (backup == null || backup.isReady()) {
            if (trackDynamicFallback && backup != null && backup.isReady()) {
                placementLoadContext.registerManualLoadInstance(backup);
                placementLoadContext.onManualLoadInstanceSuccess(backup);
            }
            if (trackDynamicFallback) {
                placementLoadContext.endFallback();
            }
            return;
        }

        // Passes false for the earlier-group flag, so a blocked backup is skipped without loading
        // and only a cache record is kept.
        AdError blockError = AdShowRateManager.shouldBlockLoad(backup, false);
        if (blockError != null) {
            LogTool.d(TAG, "tryTriggerBackupLoad: skip blocked backup " + backup.adunit.id);
            addAdCacheRecord("AdInstance_" + backup.adunit.id, blockError.getErrorMessage());
            if (trackDynamicFallback) {
                placementLoadContext.endFallback();
            }
            return;
        }
        LogTool.d(TAG, "tryTriggerBackupLoad: 触发backup加载 slot=%s, group=%s",
                placement.getSlot(), name);
        // Registered before checkAndCache so the tracker expects the backup's callback even when
        // it arrives synchronously.
        if (trackDynamicFallback) { // 加载前注册
            placementLoadContext.registerManualLoadInstance(backup);
        }
        AdError cacheError = backup.checkAndCache();
        if (trackDynamicFallback) {
            if (cacheError != null) {
                notifyForSyncError(adunitGroup, placementLoadContext, backup, cacheError);
            }
            placementLoadContext.endFallback();
            // Runs only when the load started and a tracker was active; untracked backups do not
            // flush the queue.
            if (cacheError == null && placement.getPlacementManager() != null) {
                placement.getPlacementManager().flushCacheQueueForPlacement(placement.getSlot());
            }
        }
    }

    // 功能：生成AdInstanceGroup在调试日志中的标题
    public String getDebugTitle() {
        // 生成 group 类型标记
        String groupTypeMark;
        // Checks run in a fixed order, sequential before Unified S2S before bidding, so the first
        // flag that is true sets the mark. The base group gives, for example, "main - P - 2
        // loaded", where the count comes from the placement's cached count rather than from this
        // group.
        if (isSequentialGroup()) {
            groupTypeMark = "S";  // Sequential
        } else if (isUnifiedS2SGroup()) {
            groupTypeMark = "U";  // Unified S2S
        } else if (isBiddingGroup()) {
            groupTypeMark = "B";  // Bidding
        } else {
            groupTypeMark = "P";  // PPC
        }
        return String.format("%s - %s - %d loaded", getName(), groupTypeMark, getPlacement().getCachedCount());
    }

    /**
     * Show-rate fallback tracking needs both a context and show rate enabled for this group.
     * cache() without a listener passes a null context, which turns it off.
     */
    public boolean usePlacementContext() {
        return placementLoadContext != null && isShowRateEnabled();
    }

    /**
     * Leaves every field null or empty. Most methods here dereference adunitGroup or placement, so
     * they must be set before any call.
     */
    public AdInstanceGroup() {
    }

    /**
     * Builds instances right away.
     */
    public AdInstanceGroup(Placement placement, AdunitGroup adunitGroup) {
        this(placement, adunitGroup, true);
    }

    /**
     * When createInstances is false the list starts empty, and instances can be added through
     * addInstance.
     */
    public AdInstanceGroup(Placement placement, AdunitGroup adunitGroup, boolean createInstances) {
        this.placement = placement;
        // With a null adunitGroup only placement is set, so name and adunitGroup stay null.
        if (adunitGroup != null) {
            this.name = adunitGroup.name;
            this.adunitGroup = adunitGroup;
            // Normalized before the strategy checks below, so they read the normalized group type.
            adunitGroup.normalizeGroupType();
            // 注册到 placement 级别的 showRate 管理
            AdShowRateManager.registerAdunitGroup(adunitGroup, placement);
            if (createInstances) {
                // Dynamic floor needs a non-null, enabled config. It is then turned off for eCPM
                // multiplier groups of the bidding or Unified S2S type, and for any group with
                // sequential cache.
                boolean isDynamicFloorEnabled = adunitGroup.dynamicFloorConfig != null && adunitGroup.dynamicFloorConfig.getEnabled();
                // eCPM 乘数模式下的 bidding / Unified S2S 组不启用动态底价
                if (isDynamicFloorEnabled && adunitGroup.isEcpmMultiplierStrategy()
                        && (adunitGroup.isEffectiveBiddingGroup() || adunitGroup.isUnifiedS2SGroup())) {
                    isDynamicFloorEnabled = false;
                }
                // 互斥校验：动态底价与顺序缓存是互斥的
                if (isDynamicFloorEnabled && adunitGroup.isSequentialCache) {
                    LogTool.w(TAG, "配置冲突：动态底价与顺序缓存不能同时启用，禁用动态底价. slot=" +
                            placement.getSlot() + ", group=" + this.name);
                    isDynamicFloorEnabled = false;
                }

                // An eCPM multiplier group that keeps the dynamic floor enabled gets no instances
                // here, so its list starts empty. eCPM groups without the dynamic floor go through
                // the traditional path.
                if (!isDynamicFloorEnabled) {
                    // 传统模式：创建所有广告实例
                    initTraditionalInstances(placement, adunitGroup);
                } else if (adunitGroup.isEcpmMultiplierStrategy()) {
                    // eCPM 乘数模式：不预创实例
                } else {
                    // 动态底价模式：只创建一个主 adunit + 一个 backup
                    initDynamicFloorInstances(placement, adunitGroup);
                }
            }
        }
    }
}
