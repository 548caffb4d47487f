/*
 * Runs eCPM-based dynamic floors and a priority waterfall for ad instance groups that use the
 * ecpmMultiplier strategy. setupEcpmFloorForPlacement checks each such group, builds a state keyed
 * by adType_slot_groupName, restores per-partner eCPM averages from SharedPreferences, and creates
 * one instance per adunit with a round-1 floor, where floor = source eCPM × that round's
 * multiplier. The first load evaluation of a cycle starts the waterfall and a parallel backup
 * load. Load callbacks then step to the next lower eligible priority, then to the next round with
 * rebuilt floors, and finally to a finale backup. Revenue callbacks feed the averages, which are
 * persisted on every record, and each checkInterval records refresh all main floors; debug actions
 * run on the ad worker handler.
 */
package com.velsavan.ad.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.bo.AdEcpmFloorState;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.AdPlacementLoadContext;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitEcpmHelper;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.ad.model.po.EcpmMultiplierConfig;
import com.velsavan.core.LogTool;
import com.velsavan.core.util.DeviceTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * eCPM 地板价动态调整管理器（单例模式）
 *
 * 核心功能：
 * 1. 瀑布流按优先级链式加载（任一 main adunit 加载成功即结束本轮瀑布流）
 * 2. ecpmMultiplier 广告组在 setup 阶段为每个 adunit 创建独立广告实例；bidding/unifiedS2S 分组或含 bidding adunit 的分组记为初始化失败
 * 3. 记录各渠道的 eCPM 历史
 * 4. 根据配置比例自动调整 adInstance.dynamicFloor
 * 5. 按 adType + slot + groupName 隔离存储：{adType: "banner", slot: "home"} vs {adType: "banner", slot: "settings"}
 */
public class AdEcpmFloorManager {

    private static final String TAG = "ZAD => EcpmFloorMgr";
    /**
     * Prefix shared by every persisted key; persistKeyForGroupKey appends the groupKey and
     * partner, so clearing a group's history must rebuild keys the same way.
     */
    private static final String PERSIST_KEY_PREFIX = "zen_ecpm_floor_";

    /** revenue 转换为 CPM（千次展示）的倍数 */
    private static final double REVENUE_TO_CPM = 1000.0;

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built manager across threads.
     */
    private static volatile AdEcpmFloorManager instance;

    /**
     * 存储各广告组的 eCPM 状态
     * Key: groupKey（如 "{adType}_{slot}_{groupName}"）
     * Value: AdEcpmFloorState
     */
    private final ConcurrentHashMap<String, AdEcpmFloorState> states = new ConcurrentHashMap<>();
    /**
     * 广告组初始化失败原因。
     *
     * Key 使用 AdEcpmFloorManager 内部同一套 groupKey 生成规则。每次 setup 某个 group 时会先移除对应 key，
     * 再根据新的校验结果重新记录。
     */
    private final ConcurrentHashMap<String, String> initializationFailures = new ConcurrentHashMap<>();

    /** SharedPreferences 存储实例 */
    private SharedPreferences prefs;

    /**
     * Lazy singleton: the unsynchronized first check keeps later calls lock-free, and the second
     * check inside the lock stops two racing threads from each creating a manager.
     */
    public static AdEcpmFloorManager getInstance() {
        if (instance == null) {
            synchronized (AdEcpmFloorManager.class) {
                if (instance == null) {
                    instance = new AdEcpmFloorManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建一个独立于单例、使用给定 prefs 的实例（供测试使用）
     */
    public static AdEcpmFloorManager createForTest(SharedPreferences prefs) {
        // The instance is not stored in the singleton field, so states, failures and prefs stay
        // isolated from getInstance() callers.
        AdEcpmFloorManager manager = new AdEcpmFloorManager();
        manager.prefs = prefs;
        return manager;
    }

    /**
     * 初始化 SharedPreferences（需要在 AdManager 初始化时调用）
     */
    public void initialize(SharedPreferences prefs) {
        // Until this runs prefs is null, and persistEcpmHistory and loadPersistedEcpmHistory
        // return without touching storage.
        this.prefs = prefs;
    }

    /**
     * Clears only in-memory maps; persisted history in prefs is left untouched and is reloaded on
     * the next setup of the same group.
     */
    public void clearStatesForTest() {
        states.clear();
        initializationFailures.clear();
    }

    /**
     * 为 placement 设置 ecpm 层地板价。
     *
     * 可能被再次调用以重试初始化：每个 group 会先清空旧初始化失败，再按最新 placement/adunit 配置重新校验。
     * 合法 group 会创建独立 AdInstance，并通过 applyFloorForInstance 写入首轮动态地板。
     *
     * 非法配置会记录初始化失败并跳过 group。
     */
    public void setupEcpmFloorForPlacement(Placement placement) {
        // A null placement is ignored so callers can pass lookup results directly.
        if (placement == null) return;

        if (prefs == null) {
            // setupEcpmFloorForPlacement 应在 initialize(prefs) 之后调用，否则
            // loadPersistedEcpmHistory / persistEcpmHistory 不会读写持久化数据，均价档位无法跨进程
            // 重启存活。此时仍继续执行，但记一次错，便于排查初始化时序。
            LogTool.e(TAG, "setupEcpmFloorForPlacement called before initialize(prefs); "
                    + "persistence disabled, avg tier will not survive process restart. "
                    + "Check AdManager.init wiring.");
        }

        List<AdInstanceGroup> groups = placement.getAdInstanceGroups();

        for (AdInstanceGroup group : groups) {
            if (group == null || group.getAdunitGroup() == null) continue;

            AdunitGroup adunitGroup = group.getAdunitGroup();

            // 检查是否需要动态地板调整
            if (!adunitGroup.isEcpmMultiplierStrategy()) continue;
            String initGroupKey = groupKeyForGroup(group);
            // Cleared before validation so a retry after a config change does not keep reporting a
            // reason that no longer applies; a failing check below records a fresh one.
            initializationFailures.remove(initGroupKey);

            // ecpmMultiplier 不能与 effective bidding 或 unifiedS2S groupType 共用一个 group；
            // 瀑布流内的 adunit 也必须全部是非竞价类型。
            if (adunitGroup.isEffectiveBiddingGroup() || adunitGroup.isUnifiedS2SGroup()) {
                recordInitializationFailure(group,
                        "ecpmMultiplier cannot share a group with bidding/unifiedS2S groupType");
                continue;
            }
            // Only the first bidding adunit found is named in the failure reason; one is enough to
            // reject the whole group.
            Adunit biddingAdunit = null;
            if (adunitGroup.adunits != null) {
                for (Adunit au : adunitGroup.adunits) {
                    if (au != null && au.isBidding) { biddingAdunit = au; break; }
                }
            }
            if (biddingAdunit != null) {
                recordInitializationFailure(group, "eCPM waterfall contains bidding adunit "
                        + biddingAdunit.id);
                continue;
            }

            // 校验配置：校验失败时记录初始化失败并跳过该 group
            DynamicFloorConfig dynamicFloorConfig = adunitGroup.dynamicFloorConfig;
            StringBuilder floorErrorMessage = new StringBuilder();
            // validate appends the reason to the builder, which is then copied into both the
            // failure record and the warning log.
            boolean floorConfigValid = dynamicFloorConfig.validate(floorErrorMessage);
            if (!floorConfigValid) {
                recordInitializationFailure(group, "dynamicFloorConfig invalid: " + floorErrorMessage);
                LogTool.w(TAG, "Invalid dynamicFloorConfig for group %s: %s, skip",
                        group.getName(), floorErrorMessage);
                continue;
            }
            EcpmMultiplierConfig config = dynamicFloorConfig.ecpmMultiplierConfig;

            StringBuilder adunitErrorMessage = new StringBuilder();
            // Second stage of validation, run on the adunits themselves; reached only when the
            // floor config is valid, so ecpmMultiplierConfig above came from a valid config.
            if (!AdunitEcpmHelper.validateEcpmConfig(adunitGroup, adunitErrorMessage)) {
                recordInitializationFailure(group, "eCPM adunits invalid: " + adunitErrorMessage);
                LogTool.w(TAG, "Invalid ecpm adunits for group %s: %s, skip",
                        group.getName(), adunitErrorMessage);
                continue;
            }
            
            String gKey = groupKeyForGroup(group);
            // A new state replaces any earlier state under the same key, so a repeated setup
            // resets waterfall progress, round and record count; the averages are rebuilt from
            // prefs below.
            AdEcpmFloorState state = new AdEcpmFloorState();
            state.groupKey = gKey;
            state.adInstanceGroup = group;
            states.put(gKey, state);

            // 从持久化存储加载各渠道的历史数据（渠道去重）
            Set<String> partners = new HashSet<>();
            for (Adunit adunit : adunitGroup.adunits) {
                if (adunit.partner != null) {
                    partners.add(adunit.partner);
                }
            }
            // History is restored before floors are applied, so a restored average can already be
            // the "avg" source tier for the round-1 floors below.
            loadPersistedEcpmHistory(state, new ArrayList<>(partners));

            // 每个 adunit 创建独立广告实例，不共享
            for (Adunit adunit : adunitGroup.adunits) {
                // 使用 AdunitEcpmHelper 判断是否是 ecpm backup adunit
                boolean ecpmBackupAdunit = AdunitEcpmHelper.isEcpmBackupAdunit(adunit);

                // Each adunit gets its own instance even when partners repeat, so every tier keeps
                // its own floor and load state.
                AdInstance adInstance = group.createAdInstanceForEcpmFloor(placement.getAdType(), adunit, ecpmBackupAdunit);
                if (adInstance != null) {
                    group.addInstance(adInstance);

                    // Backup tiers load without a floor: the snapshot fields are reset to their
                    // zero values and the dynamic floor is forced to 0.
                    if (ecpmBackupAdunit) {
                        clearFloorSnapshot(adInstance);
                        adInstance.setDynamicFloor(0.0f);
                    } else {
                        // Main tiers start at round 1, i.e. multiplier index 0. If that multiplier
                        // is not positive, or no source eCPM is found, applyFloorForInstance
                        // returns false and leaves the instance's floor as it was.
                        applyFloorForInstance(adInstance, state, config, 1);
                    }
                } else {
                    LogTool.w(TAG, "Failed to create instance for %s", adunit.id);
                }
            }

            LogTool.i(TAG, "Setup completed for %s with %d adunits", gKey, adunitGroup.adunits.size());
        }
    }

    /**
     * 记录 group 的初始化失败原因，并移除该 group 的 state。
     */
    private void recordInitializationFailure(AdInstanceGroup group, String reason) {
        // Removing the state makes evaluateLoadInstance return SKIP and every record call a no-op
        // for this group until a later setup succeeds.
        String key = groupKeyForGroup(group);
        states.remove(key);
        initializationFailures.put(key, reason);
        LogTool.e(TAG, "Failed to initialize %s: %s", key, reason);
    }

    /**
     * 生成 groupKey：group.getPlacement() 非空时等价于 groupKey(adType, slot, groupName)；
     * 为空时退化为 "test_{groupName}"。写入或查找 state 都经由本方法。
     */
    public String groupKeyForGroup(AdInstanceGroup instanceGroup) {
        // A null group maps to the empty key, which matches no state stored by setup.
        if (instanceGroup == null) return "";
        com.velsavan.ad.model.bo.Placement placement = instanceGroup.getPlacement();
        if (placement == null) {
            // Groups without a placement, as built in tests, get a "test_" key, so they never
            // collide with the adType_slot_groupName keys.
            return "test_" + (instanceGroup.getName() != null ? instanceGroup.getName() : "");
        }
        return groupKey(placement.getAdType(), placement.getSlot(), instanceGroup.getName());
    }

    private String groupKey(String adType, String slot, String groupName) {
        // Null parts become empty strings. Example: adType "banner", slot "home", group "g1" gives
        // "banner_home_g1"; with a null slot it gives "banner__g1".
        return (adType != null ? adType : "") + "_" +
               (slot != null ? slot : "") + "_" +
               (groupName != null ? groupName : "");
    }

    /**
     * Resolves through groupKeyForGroup, so it finds only states stored under the same key rules.
     */
    public AdEcpmFloorState getStateForGroup(AdInstanceGroup instanceGroup) {
        if (instanceGroup == null) return null;
        String gKey = groupKeyForGroup(instanceGroup);
        return states.get(gKey);
    }

    public Map<String, AdEcpmFloorState> getAllStates() {
        // Returns a copy of the map, so callers can iterate or change it without touching the live
        // map; the state objects themselves are shared.
        return new HashMap<>(states);
    }

    public String getInitializationFailureForGroup(AdInstanceGroup instanceGroup) {
        if (instanceGroup == null) return null;
        return initializationFailures.get(groupKeyForGroup(instanceGroup));
    }

    public Map<String, String> getInitializationFailures() {
        return new HashMap<>(initializationFailures);
    }

    /**
     * 移除 placement 下所有 groupKey 对应的 state 和初始化失败记录
     * （按 "{adType}_{slot}_" 前缀匹配，含 _ 分隔符，不误删相似 slot）。
     */
    public void removeEcpmFloorForPlacement(String adType, String slot) {
        // Example: adType "banner", slot "home" gives prefix "banner_home_", which matches
        // "banner_home_g1" but not "banner_homepage_g1" because of the trailing separator.
        String prefix = (adType != null ? adType : "") + "_" + (slot != null ? slot : "") + "_";
        List<String> toRemove = new ArrayList<>();
        // Matching keys are collected first and removed in a second pass, so the key set is not
        // changed while it is being walked.
        for (String key : states.keySet()) {
            if (key.startsWith(prefix)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            states.remove(key);
        }
        // 清理该 placement 的初始化失败记录
        List<String> failureKeysToRemove = new ArrayList<>();
        for (String key : initializationFailures.keySet()) {
            if (key.startsWith(prefix)) {
                failureKeysToRemove.add(key);
            }
        }
        for (String key : failureKeysToRemove) {
            initializationFailures.remove(key);
        }
    }

    /**
     * 判断指定优先级的广告实例是否可以加载
     */
    public boolean shouldLoadInstanceByPriority(int priority, AdEcpmFloorState state, AdInstanceGroup instanceGroup) {
        // Only the first instance in list order whose priority matches is judged. If none matches,
        // the result is false and no waterfall cycle is started.
        if (instanceGroup == null) return false;
        for (AdInstance instance : instanceGroup.getAdInstanceList()) {
            if (instance == null || instance.adunit.priority != priority) continue;
            return evaluateLoadInstanceInternal(instance, state, instanceGroup) == LoadDecision.LOAD;
        }
        return false;
    }

    public boolean shouldLoadInstance(AdInstance adInstance) {
        return evaluateLoadInstance(adInstance) == LoadDecision.LOAD;
    }

    /**
     * 是否为 eCPM backup tier 实例。
     */
    private static boolean isEcpmBackupInstance(AdInstance instance) {
        // An instance counts as backup if either the instance reports it or its adunit is marked
        // as an eCPM backup; every backup check in this class goes through this test.
        return instance != null && (instance.isBackup()
                || AdunitEcpmHelper.isEcpmBackupAdunit(instance.adunit));
    }

    /**
     * 判断广告实例是否可以加载。
     *
     * backup 实例、已 ready 或正在加载的实例以及没有 state 的 group 均跳过。
     */
    public LoadDecision evaluateLoadInstance(AdInstance adInstance) {
        // Early exits, in order: null, backup tier, already ready or loading, no group or adunit
        // group, then no state (group not set up or failed setup).
        if (adInstance == null) return LoadDecision.SKIP;
        if (isEcpmBackupInstance(adInstance)) return LoadDecision.SKIP;
        if (adInstance.isReady() || adInstance.isLoading()) return LoadDecision.SKIP;

        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return LoadDecision.SKIP;

        String gKey = groupKeyForGroup(instanceGroup);
        AdEcpmFloorState state = states.get(gKey);
        if (state == null) return LoadDecision.SKIP;

        return evaluateLoadInstanceInternal(adInstance, state, instanceGroup);
    }

    private LoadDecision evaluateLoadInstanceInternal(AdInstance adInstance, AdEcpmFloorState state, AdInstanceGroup instanceGroup) {
        // Core decision. The first call while no waterfall is in progress starts a new cycle;
        // every call then loads only instances at the current priority that are eligible in the
        // current round.
        if (adInstance == null || state == null || instanceGroup == null) return LoadDecision.SKIP;

        // 首次被调用时初始化本轮优先级和 round
        if (!state.isWaterfallInProgress) {
            // 已有允许使用且 ready 或正在加载的 main 实例时，不启动新一轮瀑布流
            for (AdInstance candidate : instanceGroup.getAdInstanceList()) {
                if (candidate == null || isEcpmBackupInstance(candidate)) continue;
                Placement placement = instanceGroup.getPlacement();
                if (placement != null && !placement.isAdunitAllowed(candidate)) continue;
                if (candidate.isReady() || candidate.isLoading()) return LoadDecision.SKIP;
            }

            // 查找首轮可加载的最高优先级主瀑布流 adunit
            int highPriority = highestLoadablePriorityForGroup(instanceGroup, 1);

            // A fresh cycle id and round 1 are set even when no main can load, so the backup path
            // below runs inside a marked cycle.
            state.isWaterfallInProgress = true;
            state.isBackupFinalePending = false;
            state.currentRound = 1;
            state.waterfallCycleId = UUID.randomUUID().toString();
            state.currentWaterfallPriority = highPriority;

            // STOP_GROUP tells the caller to stop evaluating this group's instances; the finale
            // backup has already been triggered by then.
            if (highPriority <= 0) {
                // 无可加载 instance，直接触发 backup
                LogTool.i(TAG, "No unblocked waterfall instance for %s, triggering backup", groupKeyForGroup(instanceGroup));
                triggerBackupForGroup(instanceGroup);
                return LoadDecision.STOP_GROUP;
            }

            // Rebuilds all main floors for round 1, so floors left over from the later rounds of a
            // previous cycle are replaced before anything loads.
            resetFloorsForRound(1, state);
            AdPlacementLoadContext ctx = instanceGroup.getPlacementLoadContext();
            // Only the instance being evaluated is registered, and only when it sits at the
            // starting priority and is eligible.
            if (ctx != null && ctx.hasManualLoadTracker()
                    && adInstance.adunit.priority == highPriority
                    && isWaterfallInstanceEligible(adInstance, instanceGroup, 1)) {
                ctx.registerManualLoadInstance(adInstance);
            }
            // The parallel backup starts together with the main waterfall;
            // ensureBackupLoadingForGroup itself skips when a ready main, a ready backup or a
            // loading backup exists.
            ensureBackupLoadingForGroup(instanceGroup, "main_waterfall_start_empty_cache");
        }

        // 只加载当前优先级组的广告
        if (adInstance.adunit.priority != state.currentWaterfallPriority
                || !isWaterfallInstanceEligible(adInstance, instanceGroup, state.currentRound)) {
            // 不在当前加载优先级，或被 showRate/placement/同渠道缓存等规则拦截。
            return LoadDecision.SKIP;
        }

        return LoadDecision.LOAD;
    }

    /**
     * 查找指定优先级的 main（非 backup）广告实例。
     */
    private AdInstance findMainInstanceForPriority(AdInstanceGroup instanceGroup, int priority) {
        // Returns the first non-backup instance with the exact priority in list order, or null
        // when none has it.
        List<AdInstance> list = instanceGroup.getAdInstanceList();
        for (AdInstance candidate : list) {
            if (candidate == null) continue;
            if (isEcpmBackupInstance(candidate)) continue;
            if (candidate.adunit.priority == priority) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * 查找当前 group 中 placement 允许使用的 eCPM backup 实例。
     */
    private AdInstance findBackupInstance(AdInstanceGroup instanceGroup) {
        // Returns the first backup instance the placement allows; a group without a placement
        // accepts any backup. Null entries fail the backup test and are passed over.
        Placement placement = instanceGroup.getPlacement();
        List<AdInstance> list = instanceGroup.getAdInstanceList();
        for (AdInstance candidate : list) {
            if (isEcpmBackupInstance(candidate) && (placement == null || placement.isAdunitAllowed(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * 收益回调时记录 eCPM（backup 实例、已记录过的实例和非正收益跳过）
     *
     * @param revenue    本次收益
     * @param adInstance 产生收益的广告实例
     */
    public void recordEcpmOnRevenuePaid(double revenue, AdInstance adInstance) {
        // Guards before recording: each instance records at most once, backups never feed the
        // averages, and a zero or negative revenue is dropped.
        if (adInstance == null || adInstance.getHasRecordedEcpm() || isEcpmBackupInstance(adInstance)
                || revenue <= 0.0) return;
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null) return;
        String gKey = groupKeyForGroup(instanceGroup);
        AdEcpmFloorState state = states.get(gKey);
        if (state == null) return;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        if (adunitGroup == null) return;
        DynamicFloorConfig dynamicFloorConfig = adunitGroup.dynamicFloorConfig;
        if (dynamicFloorConfig == null) return;
        recordEcpmInternal(revenue, adInstance, state, dynamicFloorConfig);
    }

    /**
     * mediation 实例加载成功时，用 mediation 信息中的收益记录 eCPM
     */
    public void tryRecordEcpmOnLoadSuccess(AdInstance adInstance) {
        // Same guards as recordEcpmOnRevenuePaid, but the revenue comes from mediation info at
        // load time. Whichever path records first sets the instance flag, so the other one becomes
        // a no-op.
        if (adInstance == null || adInstance.getHasRecordedEcpm() || isEcpmBackupInstance(adInstance)
                || !adInstance.isMediationInstance() || adInstance.getMediationInfo() == null) return;
        double revenue = adInstance.getMediationInfo().getRevenue();
        if (revenue <= 0.0) return;
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null) return;
        String gKey = groupKeyForGroup(instanceGroup);
        AdEcpmFloorState state = states.get(gKey);
        if (state == null) return;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        if (adunitGroup == null) return;
        DynamicFloorConfig dynamicFloorConfig = adunitGroup.dynamicFloorConfig;
        if (dynamicFloorConfig == null) return;
        recordEcpmInternal(revenue, adInstance, state, dynamicFloorConfig);
    }

    /**
     * 按实例的 partner 记录 eCPM，记录成功时标记实例已记录
     */
    public void recordEcpmInternal(double revenue, AdInstance adInstance, AdEcpmFloorState state, DynamicFloorConfig config) {
        // A missing adunit yields a null partner, which the overload below rejects, so such an
        // instance is not marked as recorded.
        String partner = adInstance != null && adInstance.adunit != null ? adInstance.adunit.partner : null;
        if (recordEcpmInternal(revenue, partner, state, config) && adInstance != null) {
            adInstance.setHasRecordedEcpm(true);
        }
    }

    /**
     * 记录 eCPM（已知 partner）
     *
     * - revenue 转换为 CPM 后存入 state 统计
     * - ecpmRecordCount++ 计数并持久化
     * - 计数达到 checkInterval 时重算地板价并重置计数
     *
     * @param revenue 收益值
     * @param partner 平台名称
     * @param state   目标 state
     * @param config  动态地板配置
     * @return true 表示已成功记录 eCPM；false 表示跳过
     */
    public boolean recordEcpmInternal(double revenue, String partner, AdEcpmFloorState state, DynamicFloorConfig config) {
        // Revenue is per impression, so multiplying by 1000 gives CPM. Example: revenue 0.002
        // gives eCPM 2.0.
        double ecpm = revenue * REVENUE_TO_CPM;
        if (ecpm <= 0.0) return false;
        if (partner == null) return false;
        if (state == null) return false;
        if (config == null) return false;
        EcpmMultiplierConfig multiplierConfig = config.ecpmMultiplierConfig;
        if (multiplierConfig == null) return false;

        // The window size caps how many samples the partner average keeps; see AdEcpmFloorState
        // for how the window is applied.
        state.recordEcpm(ecpm, partner, multiplierConfig.ecpmWindowSize);
        state.ecpmRecordCount++;
        // History is persisted on every record, not only at the check interval, so a process
        // restart loses at most writes still pending from apply().
        persistEcpmHistory(state);
        // Example: checkInterval 5 means the 5th record recomputes every main floor at the current
        // round and the counter starts again from 0.
        if (state.ecpmRecordCount >= config.checkInterval) {
            recalculateFloorsForState(state);
            state.ecpmRecordCount = 0;
        }
        return true;
    }

    public double calculateFloorForAdunit(Adunit adunit,
                                             AdEcpmFloorState state,
                                             EcpmMultiplierConfig config,
                                             int round) {
        // Example: multipliers [1.5, 1.0, 0.8], round 2 gives index 1 and multiplier 1.0; with a
        // partner average of 2.0 the floor is 2.0. Round 4 is out of range and gives 0.
        List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adunit);
        if (multipliers.isEmpty()) return 0.0;
        int multiplierIndex = round - 1;
        if (multiplierIndex < 0 || multiplierIndex >= multipliers.size()) return 0.0;
        double multiplier = multipliers.get(multiplierIndex);
        if (multiplier <= 0) return 0.0;
        // No tier holder is passed, so the source tier is not reported here; applyFloorForInstance
        // is the path that records it.
        double sourceEcpm = resolveFloorSourceForAdunit(adunit, state, config, null);
        return sourceEcpm * multiplier;
    }

    /**
     * 解析 adunit 的地板价来源 eCPM，依次取：
     * 该 partner 的 eCPM 均值 → 按设备国家码的 initialEcpmByCountry → 其 "default" 项
     * → adunit.ecpm → 配置 defaultEcpm；均无效时返回 0。
     * tierHolder 非空时写入所用档位。
     */
    public double resolveFloorSourceForAdunit(Adunit adunit, AdEcpmFloorState state, EcpmMultiplierConfig config,
                                              String[] tierHolder) {
        if (adunit == null) return 0.0;

        // A positive average for the adunit's partner always wins over the configured fallbacks.
        double averageEcpm = state != null ? state.getAverageEcpmForPartner(adunit.partner) : 0.0;
        if (averageEcpm > 0.0) {
            if (tierHolder != null) tierHolder[0] = "avg";
            return averageEcpm;
        }

        Map<String, Double> initialEcpmByCountry = AdunitEcpmHelper.getInitialEcpmByCountry(adunit);
        if (initialEcpmByCountry != null) {
            // The country lookup only runs when the adunit has a country map; the code is
            // upper-cased, so map keys must be upper case to match.
            String countryCode = getDeviceCountryCode();
            Double countryEcpm = countryCode != null ? initialEcpmByCountry.get(countryCode) : null;
            if (countryEcpm != null && countryEcpm > 0.0) {
                if (tierHolder != null) tierHolder[0] = "country";
                return countryEcpm;
            }
            // Example: device country "FR" has no entry, but "default" is 1.2, so 1.2 is returned
            // with tier "country_default".
            Double defaultCountryEcpm = initialEcpmByCountry.get("default");
            if (defaultCountryEcpm != null && defaultCountryEcpm > 0.0) {
                if (tierHolder != null) tierHolder[0] = "country_default";
                return defaultCountryEcpm;
            }
        }

        double adunitEcpm = adunit.ecpm;
        if (adunitEcpm > 0.0) {
            if (tierHolder != null) tierHolder[0] = "adunit_ecpm";
            return adunitEcpm;
        }

        if (config != null) {
            // Last fallback; when it is also not positive the source is 0, and callers then
            // compute a zero floor.
            float defaultEcpm = config.defaultEcpm;
            if (defaultEcpm > 0.0f) {
                if (tierHolder != null) tierHolder[0] = "config_default";
                return defaultEcpm;
            }
        }
        return 0.0;
    }

    /**
     * 当前轮次下实例所用的地板价档位；不适用时返回 "zero"
     */
    public String floorFallbackTierForInstance(AdInstance adInstance) {
        // Reports which source tier the floor for the current round would use, without writing
        // anything to the instance. Every case that would give no floor returns "zero".
        if (adInstance == null || adInstance.adunit == null) return "zero";
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null || !instanceGroup.getAdunitGroup().isEcpmMultiplierStrategy()) return "zero";
        DynamicFloorConfig dynamicFloorConfig = instanceGroup.getAdunitGroup().dynamicFloorConfig;
        if (dynamicFloorConfig == null) return "zero";
        EcpmMultiplierConfig config = dynamicFloorConfig.ecpmMultiplierConfig;
        if (config == null) return "zero";
        Adunit adunit = adInstance.adunit;
        if (AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) return "zero";
        AdEcpmFloorState state = getStateForGroup(instanceGroup);
        if (state == null) return "zero";

        // Uses the state's current round. Example: round 3 with only two multipliers is out of
        // range and returns "zero".
        int multiplierIndex = state.currentRound - 1;
        List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adunit);
        if (multiplierIndex < 0 || multiplierIndex >= multipliers.size()) return "zero";
        if (multipliers.get(multiplierIndex) <= 0) return "zero";

        // Starts as "zero", so if no source is found the holder stays at "zero".
        String[] tierHolder = new String[] { "zero" };
        resolveFloorSourceForAdunit(adunit, state, config, tierHolder);
        return tierHolder[0];
    }

    /**
     * 设备国家码（大写）：优先使用已保存的用户国家，其次取设备国家码；都没有时返回 null
     */
    public String getDeviceCountryCode() {
        // Needs the SDK context; before it exists the method returns null and no country entry can
        // match.
        Context context = AdManager.getInstance().getContext();
        if (context == null) return null;
        // A saved user country takes precedence over the device's own country code.
        String savedCountry = context.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE)
                .getString("com.velsavan.core.got.user.country", "");
        if (savedCountry != null && !savedCountry.isEmpty()) {
            // Locale.US keeps upper-casing independent of the device language, so keys like "TR"
            // come out the same on every device.
            return savedCountry.toUpperCase(Locale.US);
        }
        String countryCode = DeviceTool.getCountryCode(context);
        if (countryCode != null && !countryCode.isEmpty()) {
            return countryCode.toUpperCase(Locale.US);
        }
        return null;
    }

    public String debugGetDeviceCountryCode() {
        return getDeviceCountryCode();
    }

    /**
     * 为广告实例应用地板价计算
     * 根据所属下标的 eCPM 倍数自动计算当前地板价值
     *
     * @param adInstance 广告实例
     * @param state      eCPM 状态
     * @param config     eCPM 配置
     * @param round      加载轮次
     * @return 是否成功应用地板价
     */
    public boolean applyFloorForInstance(AdInstance adInstance, AdEcpmFloorState state, EcpmMultiplierConfig config, int round) {
        // Returns false and leaves the old floor untouched when the round has no positive
        // multiplier or no source eCPM. A failed re-apply can therefore keep the previous round's
        // floor.
        if (adInstance == null || adInstance.adunit == null || state == null) return false;
        Adunit adunit = adInstance.adunit;
        List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adunit);
        if (multipliers.isEmpty()) return false;

        int multiplierIndex = round - 1;
        if (multiplierIndex < 0 || multiplierIndex >= multipliers.size()) return false;
        double multiplier = multipliers.get(multiplierIndex);
        if (multiplier <= 0) return false;

        String[] tierHolder = new String[] { "zero" };
        double sourceEcpm = resolveFloorSourceForAdunit(adunit, state, config, tierHolder);
        double floor = sourceEcpm * multiplier;
        // Floor is only written when positive; example source 2.4 × multiplier 0.5 gives 1.2.
        if (floor <= 0) return false;

        // 按 round 所属下标应用 adunit 倍数
        // 这里是 eCPM 系统的专用地板设置方法，使用 setDynamicFloor
        adInstance.lastFloorSourceValue = sourceEcpm;
        adInstance.lastFloorMultiplier = multiplier;
        adInstance.lastFloorRound = round;
        adInstance.lastFloorFallbackTier = tierHolder[0];
        adInstance.setDynamicFloor((float) floor);
        return true;
    }

    /**
     * 清空实例上记录的地板价来源快照
     *
     * @param adInstance 广告实例
     */
    private void clearFloorSnapshot(AdInstance adInstance) {
        // Resets the snapshot fields to their zero values; used for backup tiers, which carry no
        // computed floor.
        if (adInstance == null) return;
        adInstance.lastFloorSourceValue = 0.0;
        adInstance.lastFloorMultiplier = 0.0;
        adInstance.lastFloorRound = 0;
        adInstance.lastFloorFallbackTier = "zero";
    }

    /**
     * 为 adunits 列表计算当前轮次的地板价
     *
     * @param adunits 广告平台列表
     * @param state   eCPM 状态
     * @param config  eCPM 配置
     * @return 各渠道计算的地板价 map（key: adunitId, value: floor）
     */
    public Map<String, Double> calculateFloorsForAdunits(List<Adunit> adunits, AdEcpmFloorState state, EcpmMultiplierConfig config) {
        // Returns a map from adunit id to floor for the state's current round; backups are left
        // out, and a repeated id keeps the last value put.
        Map<String, Double> floors = new HashMap<>();

        for (Adunit adunit : adunits) {
            // 跳过 ecpm backup adunit
            if (AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) continue;

            // The round is read from the state on each pass; callers wanting another round use
            // calculateFloorForAdunit directly.
            int round = state.currentRound;
            double floor = calculateFloorForAdunit(adunit, state, config, round);
            floors.put(adunit.id, floor);
        }
        return floors;
    }

    /**
     * 按 state 当前轮次重算 group 内所有非 backup 实例的地板价
     */
    public void recalculateFloorsForState(AdEcpmFloorState state) {
        // Re-applies floors at the unchanged current round, so new averages take effect without
        // moving the waterfall; used after checkInterval records and by the forced debug
        // recalculation.
        AdInstanceGroup instanceGroup = state.adInstanceGroup;
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return;
        DynamicFloorConfig dynamicFloorConfig = instanceGroup.getAdunitGroup().dynamicFloorConfig;
        if (dynamicFloorConfig == null) return;
        EcpmMultiplierConfig config = dynamicFloorConfig.ecpmMultiplierConfig;
        if (config == null) return;
        for (AdInstance adInstance : instanceGroup.getAdInstanceList()) {
            if (isEcpmBackupInstance(adInstance)) continue;
            applyFloorForInstance(adInstance, state, config, state.currentRound);
        }
    }

    /**
     * 按指定轮次重设 group 内所有非 backup 实例的地板价
     */
    public void resetFloorsForRound(int round, AdEcpmFloorState state) {
        // Like recalculateFloorsForState but for a given round; it is called when a cycle starts
        // (round 1) and when the round advances.
        AdInstanceGroup instanceGroup = state.adInstanceGroup;
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return;
        EcpmMultiplierConfig config = instanceGroup.getAdunitGroup().dynamicFloorConfig.ecpmMultiplierConfig;
        if (config == null) return;
        for (AdInstance adInstance : instanceGroup.getAdInstanceList()) {
            if (isEcpmBackupInstance(adInstance)) continue;
            applyFloorForInstance(adInstance, state, config, round);
        }
    }

    /**
     * 持久化 eCPM 历史数据到 SharedPreferences
     * 基于 state.stats 快照（sum + count + avg）落盘，不存完整数组。
     *
     * key = zen_ecpm_floor_{groupKey}_{partner}
     * value = {"sum":s, "count":c, "avg":a, "windowSize":w, "timestamp":ts}
     */
    public void persistEcpmHistory(AdEcpmFloorState state) {
        // No-op until initialize supplies prefs. Only the current stats snapshot is written, one
        // key per partner, through a single editor.
        if (prefs == null || state == null || state.groupKey == null) return;
        // groupKey 已定位到具体 placement，再按 partner 二级分
        Map<String, Map<String, Object>> snapshot = state.safeStatsSnapshot();

        // The window size is stored with each record; it stays 0 when any part of the config chain
        // is missing.
        int windowSize = 0;
        AdInstanceGroup instanceGroup = state.adInstanceGroup;
        if (instanceGroup != null && instanceGroup.getAdunitGroup() != null
                && instanceGroup.getAdunitGroup().dynamicFloorConfig != null
                && instanceGroup.getAdunitGroup().dynamicFloorConfig.ecpmMultiplierConfig != null) {
            windowSize = instanceGroup.getAdunitGroup().dynamicFloorConfig.ecpmMultiplierConfig.ecpmWindowSize;
        }
        // Timestamp is in seconds since the epoch.
        long timestamp = System.currentTimeMillis() / 1000;

        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Map<String, Object>> entry : snapshot.entrySet()) {
            String partner = entry.getKey();
            Map<String, Object> stats = entry.getValue();
            JsonObject data = new JsonObject();
            data.addProperty("sum", ((Number) stats.get("sum")).doubleValue());
            data.addProperty("count", ((Number) stats.get("count")).intValue());
            data.addProperty("avg", ((Number) stats.get("avg")).doubleValue());
            data.addProperty("windowSize", windowSize);
            data.addProperty("timestamp", timestamp);
            editor.putString(persistKeyForGroupKey(state.groupKey, partner), data.toString());
        }
        // apply() writes asynchronously, so a crash right after can lose the latest values.
        editor.apply();
    }

    // 持久化 key 生成：zen_ecpm_floor_{groupKey}_{partner}。groupKey 已编码 adType/slot/groupName。
    public String persistKeyForGroupKey(String groupKey, String partner) {
        // Example: groupKey "banner_home_g1" and partner "p" give
        // "zen_ecpm_floor_banner_home_g1_p".
        return PERSIST_KEY_PREFIX + groupKey + "_" + partner;
    }

    /**
     * 加载并回放 groupKey+partner 组合的持久化历史数据到 state。
     *
     * - 新格式直接回放 sum/count
     * - 旧格式 {history: [...]} 迁移为 sum/count：只取最近 windowSize 个点累加，迁移后写回新格式
     * - count 超过 windowSize 时按窗口大小截断
     * - 损坏数据跳过并记日志，不抛异常
     *
     * @param state    目标 state
     * @param partners 允许读取的平台列表
     */
    public void loadPersistedEcpmHistory(AdEcpmFloorState state, List<String> partners) {
        // Only partners passed in are read, so keys of partners no longer in the group stay in
        // prefs but are not loaded.
        if (prefs == null || state == null || state.groupKey == null) return;
        // Window size comes from the live config, not from the stored record, so a smaller new
        // window trims the restored counts below.
        int windowSize = 0;
        if (state.adInstanceGroup != null && state.adInstanceGroup.getAdunitGroup() != null
                && state.adInstanceGroup.getAdunitGroup().dynamicFloorConfig != null
                && state.adInstanceGroup.getAdunitGroup().dynamicFloorConfig.ecpmMultiplierConfig != null) {
            windowSize = state.adInstanceGroup.getAdunitGroup()
                    .dynamicFloorConfig.ecpmMultiplierConfig.ecpmWindowSize;
        }

        boolean migrated = false;
        for (String partner : partners) {
            String key = persistKeyForGroupKey(state.groupKey, partner);
            String json = prefs.getString(key, null);
            if (json == null) continue;
            try {
                JsonObject data = JsonParser.parseString(json).getAsJsonObject();
                double sum;
                int count;
                // Records holding both sum and count are read directly; anything else is treated
                // as the legacy history array format.
                if (data.has("sum") && data.has("count")) {
                    // 新格式：sum+count
                    sum = data.get("sum").getAsDouble();
                    count = data.get("count").getAsInt();
                } else {
                    // 旧格式：{history: [...]} 迁移
                    if (!data.has("history") || !data.get("history").isJsonArray()) continue;
                    // Legacy records without a window setting are left in prefs unconverted and
                    // will be checked again on the next load.
                    if (windowSize <= 0) {
                        // 旧格式不携带 windowSize；缺失 windowSize 无法决定哪些点落在均值窗口内，跳过迁移。
                        LogTool.w(TAG, "Skip legacy migration for %s/%s: windowSize not configured",
                                state.groupKey, partner);
                        continue;
                    }
                    JsonArray history = data.get("history").getAsJsonArray();
                    // 只迁移最近 windowSize 个点
                    int startIdx = windowSize > 0 && history.size() > windowSize
                            ? history.size() - windowSize : 0;
                    sum = 0;
                    for (int i = startIdx; i < history.size(); i++) {
                        sum += history.get(i).getAsDouble();
                    }
                    count = history.size() - startIdx;
                    migrated = true;
                    LogTool.i(TAG, "Migrated legacy history for %s/%s → sum=%.2f count=%d",
                            state.groupKey, partner, sum, count);
                }
                // Records with no samples are skipped so no empty stats entry is created.
                if (count <= 0) continue;
                // windowSize 有效时按窗口大小修正 count 和 sum
                for (; windowSize > 0 && count > windowSize; count--) {
                    sum -= sum / count;
                }
                state.restoreStats(partner, sum, count);
            } catch (Exception e) {
                LogTool.w(TAG, "loadPersistedEcpmHistory failed for %s/%s: %s, skip",
                        state.groupKey, partner, e.getMessage());
            }
        }
        // 一次性迁移写回：避免下次读到旧数据重复转换
        if (migrated) {
            persistEcpmHistory(state);
        }
    }

    /**
     * 清空指定 group 的 eCPM 均值和持久化数据。
     *
     * 实际清理转发到 AdWorkerHandler 执行，与广告流程和 request snapshot 串行化。
     */
    public void debugClearHistoryForGroup(AdInstanceGroup instanceGroup) {
        // The clear runs on the ad worker handler, so it is ordered after pending ad work and
        // snapshot requests.
        if (instanceGroup == null) return;
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            debugClearHistoryForGroupOnAdThread(instanceGroup);
        });
    }

    private void debugClearHistoryForGroupOnAdThread(AdInstanceGroup instanceGroup) {
        String key = groupKeyForGroup(instanceGroup);
        // A group without a state is ignored, and its persisted keys are left as they are.
        AdEcpmFloorState state = states.get(key);
        if (state == null) return;
        if (prefs != null) {
            // 先清持久化，再清内存。遍历该 group 下所有 partner 的持久化 key（按 partner 级粒度清）。
            Set<String> partners = new HashSet<>();
            // Partner keys are rebuilt from the group's current adunits, so keys of partners since
            // removed from the config are not cleared.
            for (Adunit adunit : instanceGroup.getAdunitGroup().adunits) {
                if (adunit.partner != null) partners.add(adunit.partner);
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (String partner : partners) {
                editor.remove(persistKeyForGroupKey(key, partner));
            }
            editor.apply();
        }
        // clearAll resets the in-memory stats once the removals are queued; the order keeps a
        // restore from prefs from bringing back cleared data.
        state.clearAll();
    }

    /**
     * 立即基于当前 avg 重算所有渠道 dynamicFloor，绕过 checkInterval 阈值。
     *
     * post 到 AdWorkerHandler 串行化执行。
     */
    public void debugForceRecalculateForGroup(AdInstanceGroup instanceGroup) {
        // The recalculation runs on the worker thread and bypasses the checkInterval threshold.
        if (instanceGroup == null) return;
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            debugForceRecalculateForGroupOnAdThread(instanceGroup);
        });
    }

    private void debugForceRecalculateForGroupOnAdThread(AdInstanceGroup instanceGroup) {
        String key = groupKeyForGroup(instanceGroup);
        AdEcpmFloorState state = states.get(key);
        if (state == null) return;
        recalculateFloorsForState(state);
        // The counter is reset so the next automatic recalculation again needs a full
        // checkInterval of records.
        state.ecpmRecordCount = 0;
    }

    /**
     * 手动记录一次 eCPM，用于绕过真实广告验证 persistEcpmHistory →
     * 阈值到达触发 recalculateFloorsForState 的链路。post 到 AdWorkerHandler 串行化执行。
     *
     * @param ecpm          上报的 eCPM（CPM，不再换算）
     * @param partner       平台名称
     * @param instanceGroup 目标 instanceGroup
     */
    public void debugRecordEcpm(double ecpm, String partner, AdInstanceGroup instanceGroup) {
        // Invalid input is dropped before posting, so nothing is queued for it.
        if (ecpm <= 0.0 || partner == null || instanceGroup == null) return;
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            debugRecordEcpmOnAdThread(ecpm, partner, instanceGroup);
        });
    }

    private void debugRecordEcpmOnAdThread(double ecpm, String partner, AdInstanceGroup instanceGroup) {
        String key = groupKeyForGroup(instanceGroup);
        AdEcpmFloorState state = states.get(key);
        if (state == null) return;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        if (adunitGroup == null || adunitGroup.dynamicFloorConfig == null
                || adunitGroup.dynamicFloorConfig.ecpmMultiplierConfig == null) return;
        EcpmMultiplierConfig config = adunitGroup.dynamicFloorConfig.ecpmMultiplierConfig;
        // The value is used as CPM directly, unlike recordEcpmInternal, which multiplies revenue
        // by 1000 first.
        state.recordEcpm(ecpm, partner, config.ecpmWindowSize);
        state.ecpmRecordCount++;
        persistEcpmHistory(state);
        // 阈值检查：与 recordEcpmInternal 保持一致——
        // 积攒 checkInterval 条后自动触发 recalculateFloorsForState 并重置计数。
        if (state.ecpmRecordCount >= adunitGroup.dynamicFloorConfig.checkInterval) {
            recalculateFloorsForState(state);
            state.ecpmRecordCount = 0;
        }
    }

    /**
     * 为测试注册 group：创建 state 并按首轮写入地板价（backup 实例地板清零）
     */
    public void registerGroupForTest(AdInstanceGroup instanceGroup) {
        // Test-only setup without the validation, failure tracking and persisted history of
        // setupEcpmFloorForPlacement; it works on instances the group already holds.
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        DynamicFloorConfig dynamicFloorConfig = adunitGroup.dynamicFloorConfig;
        if (dynamicFloorConfig == null || dynamicFloorConfig.ecpmMultiplierConfig == null) return;

        AdEcpmFloorState state = new AdEcpmFloorState();
        // The key is assigned to the state and the local variable in one step, so both always
        // match.
        String gKey = state.groupKey = groupKeyForGroup(instanceGroup);
        state.adInstanceGroup = instanceGroup;
        states.put(gKey, state);
        EcpmMultiplierConfig config = adunitGroup.dynamicFloorConfig.ecpmMultiplierConfig;
        for (AdInstance adInstance : instanceGroup.getAdInstanceList()) {
            // Backup instances get a zero floor and cleared snapshot, the same as in the setup
            // path.
            if (AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) {
                clearFloorSnapshot(adInstance);
                adInstance.setDynamicFloor(0.0f);
                continue;
            }
            applyFloorForInstance(adInstance, state, config, 1);
        }
    }

    // ==================== Debug snapshot（调试面板 round 状态可视化） ====================

    /**
     * 单个广告实例的调试快照（在 worker thread 构造）。
     *
     * 承载 round / fallback tier / 动态地板 / ready 状态。
     */
    public static final class DebugInstanceSnapshot {
        public final Adunit adunit;
        public final boolean ready;
        public final boolean loading;
        public final boolean ecpmBackup;
        public final Float dynamicFloor;
        public final double lastFloorSourceValue;
        public final double lastFloorMultiplier;
        public final int lastFloorRound;
        public final String lastFloorFallbackTier;
        public final boolean hasRecordedEcpm;

        /**
         * Reads the instance's fields once at construction; the ready, loading and backup flags
         * are passed in by the caller.
         */
        public DebugInstanceSnapshot(AdInstance instance, boolean ready, boolean loading, boolean ecpmBackup) {
            this.adunit = instance.adunit;
            this.ready = ready;
            this.loading = loading;
            this.ecpmBackup = ecpmBackup;
            this.dynamicFloor = instance.getDynamicFloor();
            this.lastFloorSourceValue = instance.lastFloorSourceValue;
            this.lastFloorMultiplier = instance.lastFloorMultiplier;
            this.lastFloorRound = instance.lastFloorRound;
            this.lastFloorFallbackTier = instance.lastFloorFallbackTier;
            this.hasRecordedEcpm = instance.getHasRecordedEcpm();
        }
    }

    /** 单个 group 的调试快照：groupKey、脱离的 state 副本和各实例快照。 */
    public static final class DebugGroupSnapshot {
        public final String groupKey;
        public final AdEcpmFloorState state;
        public final List<DebugInstanceSnapshot> instances;

        /**
         * The instance list is wrapped read-only; the wrapper still reflects later changes to the
         * list passed in, which is why the caller passes a fresh list.
         */
        public DebugGroupSnapshot(String groupKey, AdEcpmFloorState state, List<DebugInstanceSnapshot> instances) {
            this.groupKey = groupKey;
            this.state = state;
            this.instances = Collections.unmodifiableList(instances);
        }
    }

    /** 当前所有 group 的调试快照集合，含初始化失败状态。 */
    public static final class DebugFloorSnapshot {
        public final Map<String, DebugGroupSnapshot> groups;
        public final Map<String, String> initializationFailures;

        public DebugFloorSnapshot(Map<String, DebugGroupSnapshot> groups,
                Map<String, String> initializationFailures) {
            // Both maps are wrapped read-only; the snapshot request passes fresh copies, so later
            // changes to the live maps do not show through.
            this.groups = Collections.unmodifiableMap(groups);
            this.initializationFailures = Collections.unmodifiableMap(initializationFailures);
        }
    }

    /** 异步请求快照的回调：在主线程 deliver。 */
    public interface DebugSnapshotCallback {
        void onSnapshot(DebugFloorSnapshot snapshot);
    }

    /**
     * 异步获取一次 round 状态快照：切到 AdWorkerHandler 读 states + instanceGroup 字段（避免与
     * 广告流程竞争），再 deliver 回主线程。
     */
    public void requestDebugSnapshot(DebugSnapshotCallback callback) {
        if (callback == null) return;
        // Reading states and instance fields on the worker handler orders the read with ad flow
        // work posted to the same handler; only the result crosses to the main thread.
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            Map<String, DebugGroupSnapshot> groups = new HashMap<>();
            for (Map.Entry<String, AdEcpmFloorState> entry : states.entrySet()) {
                AdEcpmFloorState state = entry.getValue();
                // A state with no group still yields an entry, with an empty instance list.
                AdInstanceGroup instanceGroup = state != null ? state.adInstanceGroup : null;
                List<DebugInstanceSnapshot> instances = new ArrayList<>();
                if (instanceGroup != null) {
                    for (AdInstance adInstance : instanceGroup.getAdInstanceList()) {
                        if (adInstance == null) continue;
                        boolean isEcpmBackup = isEcpmBackupInstance(adInstance);
                        instances.add(new DebugInstanceSnapshot(adInstance,
                                adInstance.isReady(), adInstance.isLoading(), isEcpmBackup));
                    }
                }
                groups.put(entry.getKey(), new DebugGroupSnapshot(
                        entry.getKey(), detachedStateSnapshot(state), instances));
            }
            // Failures are copied into a new map before wrapping, so the snapshot does not follow
            // later changes.
            DebugFloorSnapshot snapshot = new DebugFloorSnapshot(groups, new HashMap<>(initializationFailures));
            // The callback always runs on the main looper, so UI code can use the snapshot
            // directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshot(snapshot));
        });
    }

    /**
     * 复制 state 的字段与统计，生成与原 state 脱离的副本，之后原 state 的变化不再影响该副本。
     */
    private AdEcpmFloorState detachedStateSnapshot(AdEcpmFloorState source) {
        // Plain fields are copied, but adInstanceGroup is the same reference as the source's, so
        // only the stats and scalar fields are detached.
        if (source == null) return null;
        AdEcpmFloorState snapshot = new AdEcpmFloorState();
        snapshot.groupKey = source.groupKey;
        snapshot.adInstanceGroup = source.adInstanceGroup;
        snapshot.ecpmRecordCount = source.ecpmRecordCount;
        snapshot.currentWaterfallPriority = source.currentWaterfallPriority;
        snapshot.isWaterfallInProgress = source.isWaterfallInProgress;
        snapshot.isBackupFinalePending = source.isBackupFinalePending;
        snapshot.currentRound = source.currentRound;
        snapshot.waterfallCycleId = source.waterfallCycleId;
        snapshot.lastCompletedRound = source.lastCompletedRound;
        // 重建 stats 而不是共享容器引用：避免后续 source.recordEcpm 影响已交付的 detached state。
        for (Map.Entry<String, Map<String, Object>> entry : source.safeStatsSnapshot().entrySet()) {
            Map<String, Object> stats = entry.getValue();
            // Stats are replayed from sum and count, so the copy has the same averages without
            // sharing the source's containers.
            int count = ((Number) stats.get("count")).intValue();
            double sum = ((Number) stats.get("sum")).doubleValue();
            snapshot.restoreStats(entry.getKey(), sum, count);
        }
        return snapshot;
    }

    /**
     * Highest priority among main adunits; an empty list or one holding only backups gives 0.
     */
    public int highestPriorityForAdunits(List<Adunit> adunits) {
        int highestPriority = 0;
        for (Adunit adunit : adunits) {
            if (!AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) {
                highestPriority = Math.max(adunit.priority, highestPriority);
            }
        }
        return highestPriority;
    }

    /**
     * Largest priority strictly below currentPriority among main adunits, or -1. Example:
     * priorities 5, 3 and 1 with current 5 give 3; with current 1 they give -1.
     */
    public int nextLowerPriorityForAdunits(List<Adunit> adunits, int currentPriority) {
        int nextPriority = -1;
        for (Adunit adunit : adunits) {
            if (AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) continue;
            if (adunit.priority < currentPriority) {
                // 当前条目的优先级低于 currentPriority；如果比 nextPriority 更高（即更接近 currentPriority），
                // 就更新 nextPriority。这样 nextPriority 最终取的是「严格小于 currentPriority 的最大 priority」。
                if (nextPriority < 0 || adunit.priority > nextPriority) {
                    nextPriority = adunit.priority;
                }
            }
        }
        return nextPriority;
    }

    /**
     * 瀑布流失败时推进到下一个更低优先级；没有更低优先级时结束瀑布流
     *
     * @return 下一个优先级，没有时为 -1
     */
    public int onWaterfallFailure(AdEcpmFloorState state, List<Adunit> adunits) {
        // Uses the configured adunits without checking eligibility. A result of -1, or a priority
        // of 0, ends the waterfall.
        int nextPriority = nextLowerPriorityForAdunits(adunits, state.currentWaterfallPriority);
        if (nextPriority > 0) {
            state.currentWaterfallPriority = nextPriority;
            return nextPriority;
        }
        state.isWaterfallInProgress = false;
        return nextPriority;
    }

    /**
     * Only clears the in-progress flag; priority and round are kept, unlike
     * finishWaterfallForGroup.
     */
    public void onWaterfallSuccess(AdEcpmFloorState state) {
        state.isWaterfallInProgress = false;
    }

    /**
     * 触发指定优先级 adunit 的加载
     *
     * @param instanceGroup 广告实例组
     * @param priority      目标优先级
     * @param state         eCPM 状态
     */
    public void triggerLoadForGroup(AdInstanceGroup instanceGroup, int priority, AdEcpmFloorState state) {
        // beginFallback and endFallback bracket the whole transition; the finally block ends the
        // fallback even if loading throws.
        AdPlacementLoadContext loadContext = instanceGroup.getPlacementLoadContext();
        boolean hasManualLoadTracker = loadContext != null && loadContext.hasManualLoadTracker();
        if (hasManualLoadTracker) {
            loadContext.beginFallback();
        }

        try {
            // A round advance inside the transition calls triggerLoadForGroup again, which nests a
            // second begin/end pair inside this one.
            triggerLoadForGroupWithinTransition(instanceGroup, priority, state, loadContext, hasManualLoadTracker);
        } finally {
            // 确保无论何种退出路径都结束 fallback
            if (hasManualLoadTracker) {
                loadContext.endFallback();
            }
        }
    }

    private void triggerLoadForGroupWithinTransition(AdInstanceGroup instanceGroup, int priority,
                                                      AdEcpmFloorState state, AdPlacementLoadContext loadContext, boolean hasManualLoadTracker) {
        // Walks priorities downward from the given one until one instance starts loading, is
        // already loaded or is already loading, or until none are left.
        int currentPriority = priority;
        // 用 visited 集合防止死循环：同一优先级在同一次调用中最多被检查一次，超出即视为不可恢复。
        Set<Integer> visitedPriorities = new HashSet<>();
        // Each priority is checked at most once per call; if the loop would revisit one, it exits
        // and falls through to the round advance after the loop.
        while (currentPriority > 0 && !visitedPriorities.contains(currentPriority)) {
            visitedPriorities.add(currentPriority);
            // 找到该优先级的 main adunit
            AdInstance adToLoad = null;
            for (AdInstance ad : instanceGroup.getAdInstanceList()) {
                if (ad == null) continue;
                if (isEcpmBackupInstance(ad)) continue;
                if (ad.adunit.priority == currentPriority) {
                    adToLoad = ad;
                    break;
                }
            }

            // A priority with no main instance, or one blocked by eligibility rules, is skipped
            // without a load attempt.
            if (adToLoad == null || !isWaterfallInstanceEligible(adToLoad, instanceGroup, state.currentRound)) {
                // 该优先级无可触发加载实例，尝试更低优先级
                if (adToLoad == null) {
                    LogTool.w(TAG, "No instance found for priority %d in group %s, try next", currentPriority, state.groupKey);
                }
                // Example: priorities 5, 3 and 1 with 3 blocked in this round: from 5 the next is
                // 1; if 1 is also blocked the result is -1 and the round advances.
                currentPriority = nextLowerPriorityForGroup(instanceGroup, currentPriority, state.currentRound);
                if (currentPriority <= 0) {
                    advanceRoundOrTriggerBackup(instanceGroup, state);
                    return;
                }
                state.currentWaterfallPriority = currentPriority;
                continue;
            }

            // 使用 checkAndCache 触发加载
            applyFloorForInstance(adToLoad, state, instanceGroup.getAdunitGroup().dynamicFloorConfig.ecpmMultiplierConfig, state.currentRound);
            if (hasManualLoadTracker) {
                loadContext.registerManualLoadInstance(adToLoad);
            }
            // checkAndCache returns null when the load starts; otherwise its error code decides
            // whether the waterfall ends, waits or steps down.
            AdError error = adToLoad.checkAndCache();

            if (error == null) {
                // 成功触发加载，等待回调
                flushCacheQueueIfPossible(instanceGroup);
                return;
            }

            // 当前级失败，判断错误码以决定：命中成功 / 等待 / 继续下一级
            int code = error.getErrorCode();
            // An already loaded tier counts as a hit: the cycle ends and the tracker is told this
            // instance succeeded.
            if (code == AdError.ERROR_CODE_ALREADY_LOADED) {
                LogTool.i(TAG, "Waterfall tier %s already loaded, finishing waterfall", adToLoad.adunit.id);
                finishWaterfallForGroup(instanceGroup);
                if (hasManualLoadTracker) {
                    loadContext.onManualLoadInstanceSuccess(adToLoad);
                }
                return;
            }
            // An existing load for this tier will report through the normal callbacks, so nothing
            // else is started.
            if (code == AdError.ERROR_CODE_IS_LOADING) {
                LogTool.i(TAG, "Waterfall tier %s already loading, awaiting existing callback", adToLoad.adunit.id);
                return;
            }
            LogTool.i(TAG, "Trigger load for %s failed (code=%d), trying next priority", adToLoad.adunit.id, code);
            // Any other error steps down in the same round; the tracker is told of the failure
            // before the next tier is tried.
            currentPriority = nextLowerPriorityForGroup(instanceGroup, currentPriority, state.currentRound);
            if (hasManualLoadTracker) {
                loadContext.onManualLoadInstanceFailed(adToLoad, error);
            }
            if (currentPriority > 0) {
                state.currentWaterfallPriority = currentPriority;
                continue;
            }
            advanceRoundOrTriggerBackup(instanceGroup, state);
            return;
        }
        // Reached only when the loop ends without returning: a revisited priority, or a start
        // priority that is zero or negative.
        LogTool.e(TAG, "Waterfall loop detected for %s, attempting round advance", state.groupKey);
        advanceRoundOrTriggerBackup(instanceGroup, state);
    }

    /**
     * 当当前 round 全部优先级均 blocked 时，尝试推进到下一轮重置地板价，再触发加载。
     * 如果所有轮次都无可用 adunit，则触发 backup。
     */
    public void advanceRoundOrTriggerBackup(AdInstanceGroup instanceGroup, AdEcpmFloorState state) {
        // Round count is the longest main multiplier list. Example: lists of 3 and 2 multipliers
        // give 3 rounds; round 3 then only has the adunit with 3 multipliers.
        int maxRounds = maxRoundsForGroup(instanceGroup);

        // Rounds are tried one by one; a round where no main is eligible is skipped.
        while (state.currentRound < maxRounds) {
            state.currentRound++;
            // 新一轮中可触发加载的最高优先级
            int highPriority = highestLoadablePriorityForGroup(instanceGroup, state.currentRound);
            if (highPriority > 0) {
                state.currentWaterfallPriority = highPriority;
                LogTool.i(TAG, "Waterfall round advanced for %s → round=%d priority=%d",
                        state.groupKey, state.currentRound, highPriority);
                // 轮次推进需要为新一轮重置地板价
                resetFloorsForRound(state.currentRound, state);
                // Loading restarts at the top eligible priority of the new round, not where the
                // last round stopped.
                triggerLoadForGroup(instanceGroup, highPriority, state);
                return;
            }
            // 当前轮次所有优先级不可用，尝试下一轮
            LogTool.i(TAG, "Round %d all priorities blocked for %s, trying next round",
                    state.currentRound, state.groupKey);
        }

        // 所有轮次均耗尽：统一走 backup 兜底。
        // 这里的 currentWaterfallPriority = 0 是 backup 调度期的"占位"，不代表瀑布流继续。currentRound 保留。
        state.currentWaterfallPriority = 0;
        LogTool.i(TAG, "All rounds exhausted for %s, triggering backup (waterfall 占用中)", state.groupKey);
        triggerBackupForGroup(instanceGroup);

    }

    /**
     * 结束当前瀑布流：记录完成的轮次并重置优先级、轮次和 backup 状态
     */
    public void finishWaterfallForGroup(AdInstanceGroup instanceGroup) {
        // Ends the cycle: priority -1 and in-progress false let the next evaluation start a new
        // cycle, and the finished round is kept for display.
        if (instanceGroup == null) return;
        AdEcpmFloorState state = getStateForGroup(instanceGroup);
        if (state == null) return;
        state.lastCompletedRound = state.currentRound;
        state.currentWaterfallPriority = -1;
        state.isWaterfallInProgress = false;
        state.currentRound = 1;
        state.isBackupFinalePending = false;
    }

    /**
     * placement 中是否已有同 partner 的 ready main 缓存实例（排除给定实例）。
     */
    public boolean hasReadyMainCachedAdInstanceForPartner(Placement placement, String partner, AdInstance excludedInstance) {
        // A null placement reports no such cache.
        return placement != null && placement.hasReadyMainCachedAdInstanceForPartner(partner, excludedInstance);
    }

    /**
     * Zero when the group has no adunit group or only backups; the round-advance loop then does
     * nothing.
     */
    public int maxRoundsForGroup(AdInstanceGroup instanceGroup) {
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return 0;
        int maxRounds = 0;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        for (Adunit adunit : adunitGroup.adunits) {
            // 只按 main tier 的倍数个数计算轮次
            if (AdunitEcpmHelper.isEcpmBackupAdunit(adunit)) continue;
            int rounds = AdunitEcpmHelper.getEcpmMultipliers(adunit).size();
            if (rounds > maxRounds) {
                maxRounds = rounds;
            }
        }
        return maxRounds;
    }

    /**
     * 当指定广告实例加载失败时调用，推进瀑布流到下一个优先级
     *
     * @param adInstance 加载失败的广告实例
     */
    public void onInstanceLoadFailed(AdInstance adInstance) {
        // Entry point for load failure callbacks; it decides whether a failure moves the waterfall
        // or is ignored.
        if (adInstance == null) return;
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) return;

        AdEcpmFloorState state = getStateForGroup(instanceGroup);
        if (state == null) return;

        // backup 终局失败 → 瀑布流结束；并行 backup 失败不影响主瀑布流
        if (isEcpmBackupInstance(adInstance)) {
            if (state.isBackupFinalePending) {
                state.isBackupFinalePending = false;
                LogTool.i(TAG, "Finale backup failed for %s, waterfall finished", adInstance.adunit.id);
                finishWaterfallForGroup(instanceGroup);
            } else {
                LogTool.i(TAG, "Parallel backup failed for %s; main waterfall continues", adInstance.adunit.id);
            }
            return;
        }

        // 瀑布流未进行或不在 main tier 时的失败忽略。
        if (!state.isWaterfallInProgress
                || state.currentWaterfallPriority <= 0) {
            LogTool.i(TAG, "Ignore stale load failure for %s (waterfall not on main tier)", adInstance.adunit.id);
            return;
        }
        // 只认当前 priority 的失败，其他 priority 的失败直接忽略。
        if (adInstance.adunit.priority != state.currentWaterfallPriority) {
            LogTool.i(TAG, "Ignore stale failure from priority %d (current %d) for %s",
                    adInstance.adunit.priority, state.currentWaterfallPriority, adInstance.adunit.id);
            return;
        }

        // Eligibility is rechecked for the current round, so tiers blocked since the round started
        // are skipped.
        int nextPriority = nextLowerPriorityForGroup(instanceGroup, state.currentWaterfallPriority, state.currentRound);
        if (nextPriority > 0) {
            state.currentWaterfallPriority = nextPriority;
            triggerLoadForGroup(instanceGroup, nextPriority, state);
            return;
        }

        // 本轮没有更低优先级：推进到下一轮或触发 backup
        advanceRoundOrTriggerBackup(instanceGroup, state);
    }

    /**
     * 当广告实例加载成功时调用，自动停止瀑布流
     */
    public void onInstanceLoadSucceeded(AdInstance adInstance) {
        if (adInstance == null) return;
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        if (instanceGroup == null) return;

        AdEcpmFloorState state = getStateForGroup(instanceGroup);
        if (state == null) return;

        // A parallel backup success does not stop the main waterfall; only a finale backup success
        // ends the cycle.
        if (isEcpmBackupInstance(adInstance)) {
            if (state.isBackupFinalePending) {
                state.isBackupFinalePending = false;
                finishWaterfallForGroup(instanceGroup);
                LogTool.i(TAG, "Finale backup succeeded for %s", state.groupKey);
            } else {
                LogTool.i(TAG, "Parallel backup succeeded for %s; main waterfall continues", state.groupKey);
            }
            return;
        }

        // 主瀑布流成功，自动结束瀑布流
        finishWaterfallForGroup(instanceGroup);
    }

    /**
     * instance 能否在指定轮次作为主瀑布流 main tier 加载：
     * 非 backup、本轮倍数有效、showRate 允许、placement 允许，且同 partner 没有其他 ready main 缓存。
     */
    public boolean isWaterfallInstanceEligible(AdInstance adInstance, AdInstanceGroup instanceGroup, int round) {
        // Null input, a backup tier, or a round outside the multiplier list all give false.
        if (adInstance == null || adInstance.adunit == null || instanceGroup == null) return false;
        if (isEcpmBackupInstance(adInstance)) return false;
        List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adInstance.adunit);
        int multiplierIndex = round - 1;
        // Example: multipliers [1.2, 0] make an instance eligible in round 1 but not in round 2.
        if (multiplierIndex >= 0 && multiplierIndex < multipliers.size()) {
            if (multipliers.get(multiplierIndex) <= 0) return false;
        } else {
            return false;
        }
        if (!isShowRateAllowed(adInstance, instanceGroup)) return false;
        Placement placement = instanceGroup.getPlacement();
        if (placement != null && !placement.isAdunitAllowed(adInstance)) return false;
        String partner = adInstance.adunit.partner;
        // Instances with no partner skip the same-partner cache check; otherwise one ready main
        // per partner blocks further loads from that partner.
        return partner == null || partner.isEmpty()
                || !hasReadyMainCachedAdInstanceForPartner(placement, partner, adInstance);
    }

    /**
     * A null instance or adunit is treated as allowed; the show-rate manager is consulted only
     * when the group has a showRateConfig and the adunit does not ignore it.
     */
    public boolean isShowRateAllowed(AdInstance adInstance, AdInstanceGroup instanceGroup) {
        Adunit adunit;
        if (adInstance == null || (adunit = adInstance.adunit) == null) return true;
        if (adunit.ignoreShowRateBlock) return true;
        AdunitGroup adunitGroup = instanceGroup.getAdunitGroup();
        if (adunitGroup != null && adunitGroup.showRateConfig != null) {
            return !AdShowRateManager.isBlockedForLoad(adInstance);
        }
        return true;
    }

    /**
     * 指定轮次中可触发加载的最高优先级；没有时返回 0
     */
    public int highestLoadablePriorityForGroup(AdInstanceGroup instanceGroup, int round) {
        // Zero when nothing is eligible in this round; callers treat zero as "no tier to load".
        int highestPriority = 0;
        for (AdInstance adInstance : instanceGroup.getAdInstanceList()) {
            if (!isWaterfallInstanceEligible(adInstance, instanceGroup, round)) continue;
            int priority = adInstance.adunit.priority;
            if (priority > highestPriority) {
                highestPriority = priority;
            }
        }
        return highestPriority;
    }

    /**
     * Same as nextLowerPriorityForAdunits but based on instances and eligibility for the given
     * round; -1 when none qualifies.
     */
    public int nextLowerPriorityForGroup(AdInstanceGroup instanceGroup, int currentPriority, int round) {
        int nextPriority = -1;
        for (AdInstance instance : instanceGroup.getAdInstanceList()) {
            if (instance == null || instance.adunit.priority >= currentPriority) continue;
            if (!isWaterfallInstanceEligible(instance, instanceGroup, round)) continue;
            if (nextPriority < 0 || instance.adunit.priority > nextPriority) {
                nextPriority = instance.adunit.priority;
            }
        }
        return nextPriority;
    }
    // ==================== Backup 调度 ====================

    /**
     * 作为终局兜底触发 backup 加载；backup 不可用时结束瀑布流。
     */
    public void triggerBackupForGroup(AdInstanceGroup instanceGroup) {
        if (instanceGroup == null) return;

        // The pending flag stops a second finale from starting while one is running; a group
        // without a state still triggers the backup.
        AdEcpmFloorState state = getStateForGroup(instanceGroup);
        if (state != null) {
            if (state.isBackupFinalePending) {
                LogTool.i(TAG, "Finale backup already pending for %s", state.groupKey);
                return;
            }
            state.isBackupFinalePending = true;
        }

        AdPlacementLoadContext loadContext = instanceGroup.getPlacementLoadContext();
        boolean registerManualLoad = loadContext != null && loadContext.hasManualLoadTracker();

        AdInstance backupInstance = findBackupInstance(instanceGroup);
        // Without a backup the cycle ends at once and nothing more is loaded.
        if (backupInstance == null) {
            LogTool.w(TAG, "No backup instance found for group %s", instanceGroup.getName());
            finishWaterfallForGroup(instanceGroup);
            return;
        }

        // A ready backup is reported to the tracker as an immediate success, registered first so
        // the tracker knows it.
        if (backupInstance.isReady()) {
            LogTool.i(TAG, "Skip backup trigger: %s already ready for group %s",
                    backupInstance.adunit.id, instanceGroup.getName());
            finishWaterfallForGroup(instanceGroup);
            if (registerManualLoad) {
                loadContext.registerManualLoadInstance(backupInstance);
                loadContext.onManualLoadInstanceSuccess(backupInstance);
            }
            return;
        }

        if (registerManualLoad) {
            loadContext.registerManualLoadInstance(backupInstance);
        }
        // After a started load, the finale flag stays set until a backup callback clears it and
        // ends the cycle.
        AdError error = backupInstance.checkAndCache();
        if (error == null) {
            flushCacheQueueIfPossible(instanceGroup);
            LogTool.i(TAG, "Backup instance %s triggered", backupInstance.adunit.id);
            return;
        }

        int errorCode = error.getErrorCode();
        // An already loaded backup counts as a success and ends the cycle, the same as a main hit.
        if (errorCode == AdError.ERROR_CODE_ALREADY_LOADED) {
            LogTool.i(TAG, "Backup %s already loaded, finishing waterfall", backupInstance.adunit.id);
            finishWaterfallForGroup(instanceGroup);
            if (registerManualLoad) {
                loadContext.onManualLoadInstanceSuccess(backupInstance);
            }
            return;
        }
        // An existing backup load will report through onInstanceLoadSucceeded or
        // onInstanceLoadFailed, which see the pending finale flag.
        if (errorCode == AdError.ERROR_CODE_IS_LOADING) {
            LogTool.i(TAG, "Backup %s already loading, awaiting existing callback", backupInstance.adunit.id);
            return;
        }
        LogTool.w(TAG, "Backup %s unavailable (code=%d) for group %s",
                backupInstance.adunit.id, errorCode, instanceGroup.getName());
        // Any other error ends the cycle, and the tracker gets the failure.
        finishWaterfallForGroup(instanceGroup);
        if (registerManualLoad) {
            loadContext.onManualLoadInstanceFailed(backupInstance, error);
        }
    }

    /**
     * 与主瀑布流并行加载 eCPM backup。
     * 已有 ready main、ready backup 或正在加载的 backup 时跳过。
     */
    public void ensureBackupLoadingForGroup(AdInstanceGroup instanceGroup, String reason) {
        // Starts the backup beside the main waterfall; unlike the finale path it never ends the
        // cycle or sets the finale flag.
        if (instanceGroup == null) return;

        AdInstance backupInstance = findBackupInstance(instanceGroup);
        if (backupInstance == null) {
            LogTool.w(TAG, "Parallel backup skipped for %s: no backup (%s)",
                    groupKeyForGroup(instanceGroup), reason);
            return;
        }

        Placement placement = instanceGroup.getPlacement();
        if (placement != null) {
            Placement.EcpmCacheState cacheState =
                    placement.getEcpmCacheStateForGroup(instanceGroup);
            // The placement-wide cache state decides: an ad ready to show or a backup already on
            // its way makes another backup load unnecessary.
            if (cacheState.hasReadyMain || cacheState.hasReadyBackup || cacheState.hasLoadingBackup) {
                LogTool.i(TAG,
                        "Parallel backup skipped for %s: readyMain=%s readyBackup=%s loadingBackup=%s (%s)",
                        groupKeyForGroup(instanceGroup),
                        cacheState.hasReadyMain,
                        cacheState.hasReadyBackup,
                        cacheState.hasLoadingBackup,
                        reason);
                return;
            }
        }

        AdPlacementLoadContext loadContext = instanceGroup.getPlacementLoadContext();
        boolean registerManualLoad = loadContext != null
                && loadContext.hasManualLoadTracker();
        if (registerManualLoad) {
            // The backup is registered with the tracker before its state is checked, so the ready
            // case can report success straight away.
            loadContext.registerManualLoadInstance(backupInstance);
        }

        if (backupInstance.isReady()) {
            if (registerManualLoad) {
                loadContext.onManualLoadInstanceSuccess(backupInstance);
            }
            return;
        }
        if (backupInstance.isLoading()) {
            LogTool.i(TAG, "Parallel backup %s already loading (%s)",
                    backupInstance.adunit.id, reason);
            return;
        }

        // A failed start is reported to the tracker except when the backup is already loading, in
        // which case its own callback will report.
        AdError error = backupInstance.checkAndCache();
        if (error == null) {
            flushCacheQueueIfPossible(instanceGroup);
            LogTool.i(TAG, "Parallel backup %s triggered for %s (%s)",
                    backupInstance.adunit.id, groupKeyForGroup(instanceGroup), reason);
            return;
        }

        int errorCode = error.getErrorCode();
        if (errorCode == AdError.ERROR_CODE_ALREADY_LOADED) {
            if (registerManualLoad) {
                loadContext.onManualLoadInstanceSuccess(backupInstance);
            }
        } else if (errorCode != AdError.ERROR_CODE_IS_LOADING) {
            LogTool.w(TAG, "Parallel backup %s unavailable (code=%d) for %s (%s)",
                    backupInstance.adunit.id, errorCode, groupKeyForGroup(instanceGroup), reason);
            if (registerManualLoad) {
                loadContext.onManualLoadInstanceFailed(backupInstance, error);
            }
        }
    }

    /**
     * 通知 placement 所属的 manager 刷新该 slot 的缓存队列
     */
    public void flushCacheQueueIfPossible(AdInstanceGroup instanceGroup) {
        // Missing placement or manager makes this a no-op; otherwise the flush is done per slot,
        // not per group.
        if (instanceGroup == null) return;
        Placement placement = instanceGroup.getPlacement();
        if (placement == null) return;
        BasePlacementManager placementManager = placement.getPlacementManager();
        if (placementManager == null) return;
        placementManager.flushCacheQueueForPlacement(placement.getSlot());
    }

    /**
     * Result of a load check: LOAD starts the instance, SKIP passes over it, STOP_GROUP means the
     * group fell straight to its backup and no main should be tried.
     */
    public enum LoadDecision {
        LOAD,
        SKIP,
        STOP_GROUP
    }

}
