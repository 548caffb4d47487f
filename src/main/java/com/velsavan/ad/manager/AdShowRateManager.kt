/*
 * Tracks, per ad unit id, how many loads succeeded and how many shows happened, and decides from
 * the group's show-rate config whether that unit is blocked from loading. Callers register groups
 * first so ids map to a config. After that, recordLoadSuccess, and recordShow followed by
 * confirmShow or revertShow, update the in-memory AdShowRateState in stateMap, which is loaded
 * lazily from SharedPreferences and written back as JSON. Each show is first counted in a separate
 * pending integer committed synchronously, and confirmShow or revertShow consume it, so a show
 * recorded before the process dies is added back on the next load. Every block check reruns TTL
 * expiry and auto-recovery, and a debug force-block set overrides the config.
 */
package com.velsavan.ad.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.velsavan.ad.model.bo.AdError
import com.velsavan.ad.model.bo.AdInstance
import com.velsavan.ad.model.bo.AdShowRateState
import com.velsavan.ad.model.bo.Placement
import com.velsavan.ad.model.po.AdShowRateConfig
import com.velsavan.ad.model.po.AdunitGroup
import com.velsavan.ad.tracking.trackers.AdTracker
import com.velsavan.core.LogTool
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 广告 Show Rate 控制管理器
 *
 * 职责：记录广告展示次数/加载成功次数，判定广告是否应被阻止加载/展示。
 * 当 show rate 低于设定阈值时，广告停止加载（但设置了 ignoreShowRateBlock 的广告除外）。
 *
 * 持久化策略：
 * - showCount 使用独立 pending key + commit() 同步写入，避免进程被杀时丢失
 * - persistState() 不改动 pending key，由 confirmShow()/revertShow() 同步消费 pending
 *
 * 支持按请求放行已阻止的广告（如开发调试），同时保持完整的数据收集。
 */
object AdShowRateManager {

    private const val TAG = "tortanixShowRateMgr ->"
    /**
     * Prefix of the per-unit JSON state key; the pending-show prefix also starts with it, so the
     * prefix scan in clearAllPersistedStates removes pending counters too.
     */
    private const val PREFS_KEY_PREFIX = "ZenAd_ShowRate_"

    /**
     * Null until initialize runs; every storage helper returns early while it is null, so state
     * then lives only in memory and nothing is restored later.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Holds one AdShowRateState per adunit id, created only through getOrLoadState; that object is
     * also the lock for every update to the unit.
     */
    private val stateMap = ConcurrentHashMap<String, AdShowRateState>()
    private val gson = Gson()
    // 存储 AdunitId -> AdunitGroupRef 映射，用于获取配置及上报事件时获取 groupName
    private val adunitGroupMap = ConcurrentHashMap<String, AdunitGroupRef>()
    // 调试强制标记的 AdunitId 集合（用于区分上报的 reason 字段）
    private val forcedBlockedSet = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // 持久化对齐：pending showCount 独立存储，commit() 同步写入
    private const val PENDING_SHOW_KEY_PREFIX = "ZenAd_ShowRate_PendingShow_"

    /**
     * Captures the group name, ad type and slot at registration, with empty strings for nulls, and
     * keeps the group itself so its showRateConfig is read fresh on each call.
     */
    data class AdunitGroupRef(
        val groupKey: String,
        val adType: String,
        val slot: String,
        val adunitGroup: AdunitGroup
    )

    /**
     * 初始化
     */
    @JvmStatic
    fun initialize(context: Context) {
        /**
         * Every state key and pending key for all units lives in this single private preferences
         * file.
         */
        prefs = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
        LogTool.i(TAG, "AdShowRateManager initialized")
    }

    /**
     * 注册 AdunitGroup，建立 AdunitId -> GroupName 的映射关系
     * 必须在使用前调用
     */
    @JvmStatic
    fun registerAdunitGroup(adunitGroup: AdunitGroup?, placement: Placement?) {
        // Nothing is mapped in these cases, so every later record call for those ids returns early
        // on the failed adunitGroupMap lookup.
        if (adunitGroup == null || placement == null || adunitGroup.adunits == null) return

        val groupKey = adunitGroup.name ?: ""
        val adType = placement.adType ?: ""
        val slot = placement.slot ?: ""
        val groupRef = AdunitGroupRef(groupKey, adType, slot, adunitGroup)

        // Registering again overwrites: an id listed in two groups uses the group registered last,
        // config included.
        for (adunit in adunitGroup.adunits) {
            adunitGroupMap[adunit.id] = groupRef
        }

        LogTool.d(TAG, "registerAdunitGroup: group=${adunitGroup.name}, adunits=${adunitGroup.adunits.size}, slot=${placement.slot}")
    }

    /**
     * 判定广告是否应被阻止加载
     *
     * @param instance 广告实例
     * @param allowBlockedInThisRequest 为 true 时本次请求不拦截（如开发调试）
     * @return 非 null 表示应该阻止加载（返回错误），null 表示允许加载
     */

    @JvmStatic
    fun shouldBlockLoad(instance: AdInstance, allowBlockedInThisRequest: Boolean): AdError? {
        // An instance without an adunit id is never blocked.
        val adunitId = instance.adunit?.id ?: return null

        // 在任何配置判断之前检查强制标记：如果被调试强制阻止，且本次请求不放行，直接阻断
        // 这样即使广告单元没有配置 show rate 规则，也能被强制阻止
        if (forcedBlockedSet.contains(adunitId) && !allowBlockedInThisRequest) {
            // This runs before the ignoreShowRateBlock check, so a force-blocked unit is refused
            // even if it ignores show-rate blocking, unless this request is let through.
            return AdError.zadCacheError(AdError.ERROR_CODE_SHOWRATE_BLOCKED, "force blocked by debugger")
        }

        // 某些广告单元即使被阻断也允许加载
        if (instance.adunit?.ignoreShowRateBlock == true) return null

        // An id that was never registered has no config and is allowed to load.
        val groupRef = adunitGroupMap[adunitId] ?: return null // 无法获取配置，默认放行

        val config = groupRef.adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) {
            return null
        }

        // isBlocked also runs TTL expiry, auto-recovery and the threshold recheck, so it can
        // change and persist state even when this request is let through below.
        if (!isBlocked(adunitId)) {
            return null
        }

        // 本次请求放行时不拦截加载请求，让广告能够展示（用于开发调试）
        if (allowBlockedInThisRequest) {
            return null
        }
        // Reached only when the config is enabled, the unit is blocked, and this request is not
        // let through.
        return AdError.zadCacheError(AdError.ERROR_CODE_SHOWRATE_BLOCKED, "blocked by show rate control")
    }

    /**
     * 广告加载成功时调用，记录加载成功次数
     */
    @JvmStatic
    fun recordLoadSuccess(instance: AdInstance) {
        val adunitId = instance.adunit?.id ?: return
        val groupRef = adunitGroupMap[adunitId] ?: return

        val config = groupRef.adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) {
            return
        }

        // Loading here can fold pending shows from an earlier process into the state before the
        // lock is taken.
        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // TTL runs first, so an expired window is cleared before this load is counted and the
            // new load starts a fresh window.
            checkTTLAndRecover(adunitId, config)
            state.recordLoadSuccess()
            // Written with apply(), which is asynchronous, unlike the commit() used for pending
            // shows.
            persistState(adunitId, state)
            LogTool.d(TAG, "recordLoadSuccess: adunitId=$adunitId, $state")
            // Load successes can lower the show rate and trigger a block here; for example, with
            // minShowRate 0.3 a rate that falls to 0.2 once the minimum load count is reached
            // marks the unit blocked.
            markBlockedIfNeeded(instance, state, config)
        }
    }

    /**
     * 广告展示时调用，记录展示次数。
     * 首次遇到的 adunitId 会按需从 SharedPreferences 加载持久化状态。
     */
    @JvmStatic
    fun recordShow(instance: AdInstance) {
        val adunitId = instance.adunit?.id ?: return
        val groupRef = adunitGroupMap[adunitId] ?: return

        val config = groupRef.adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) {
            return
        }

        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // Both TTL and auto-recovery are applied before counting, so a show lands in the
            // current window.
            checkTTLAndRecover(adunitId, config)
            // 先持久化 pending，确保进程被杀时计数不丢失
            incrementPendingShowSync(adunitId)
            // The show is held only in memory and in the pending counter; the state JSON is not
            // rewritten here, so until confirmShow or revertShow the stored state lacks this show
            // and the pending key carries it.
            state.recordShow()
            LogTool.d(TAG, "recordShow: adunitId=$adunitId, $state")
            // 注意：此处不调用 markBlockedIfNeeded，拉黑判定由 confirmShow() 完成。
        }
    }

    /**
     * 展示确认后调用：判定是否需要拉黑，并同步消费持久化的 pending counter，
     * 确保进程被杀后冷启动不再重复恢复本次计数。
     */
    @JvmStatic
    fun confirmShow(instance: AdInstance) {
        val adunitId = instance.adunit?.id ?: return
        val groupRef = adunitGroupMap[adunitId] ?: return

        val config = groupRef.adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) {
            return
        }

        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // The block decision waits until the show is confirmed, so a show that is later
            // reverted never triggers a block or a blocked event.
            markBlockedIfNeeded(instance, state, config)
            // 同步消费 pending，防止 kill 后冷启动重复恢复本次计数
            persistStateAndConsumePendingShowSync(adunitId, state, 1)
        }
    }

    /**
     * 撤销一次由 recordShow() 记录的展示。
     *
     * 撤销时同时清理持久化 pending counter，保证进程被杀后
     * 冷启动不会重复恢复已逻辑撤销的计数。
     */
    @JvmStatic
    fun revertShow(instance: AdInstance) {
        val adunitId = instance.adunit?.id ?: return
        val groupRef = adunitGroupMap[adunitId] ?: return

        val config = groupRef.adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) {
            return
        }

        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // This guard keeps showCount from going negative; the pending counter below is still
            // reduced by one even when there was no show to undo.
            if (state.showCount > 0) {
                state.revertShow()
                LogTool.i(TAG, "revertShow: adunitId=$adunitId, $state")
            }
            // 逻辑回撤后同步清理本次 pending 预留的 showCount，
            // 避免进程被杀后冷启动错误恢复已撤销的计数
            persistStateAndConsumePendingShowSync(adunitId, state, 1)
        }
    }

    /**
     * 判定广告是否被阻止（不包含按请求放行的逻辑）
     */
    @JvmStatic
    fun isBlocked(adunitId: String): Boolean {
        // 优先级：强制阻止 > 常规阻止状态 > 恢复条件判定
        if (forcedBlockedSet.contains(adunitId)) return true

        // 首次遇到该 adunitId 时按需加载持久化状态
        val state = getOrLoadState(adunitId)

        // 使用映射中的当前配置，确保运行时更新的配置能立即生效
        val config = adunitGroupMap[adunitId]?.adunitGroup?.showRateConfig

        // 检查 TTL 与自动恢复
        if (config != null && config.isEffectivelyEnabled()) {
            // checkTTLAndRecover takes the same monitor again; JVM monitors are reentrant, so the
            // nested lock does not deadlock.
            synchronized(state) {
                checkTTLAndRecover(adunitId, config)
                // 顺便在判定时检查阈值，确保配置变更生效
                ensureBlockedStateConsistent(state, config)
            }
        }

        // When the config is missing or disabled, the stored flag is returned unchanged, with no
        // TTL or threshold check.
        return state.isBlocked
    }

    /**
     * 判定候选广告是否应在加载前被拦截。
     * 与 [shouldBlockLoad] 不同，此方法不考虑按请求放行，
     * 仅基于 [isBlocked] + ignoreShowRateBlock 做决策。
     */
    @JvmStatic
    fun isBlockedForLoad(instance: AdInstance?): Boolean {
        // Null instances or units without an adunit are reported as not blocked.
        if (instance == null) return false
        val adunit = instance.adunit ?: return false
        // Units marked ignoreShowRateBlock always pass, even when force-blocked, which differs
        // from shouldBlockLoad.
        if (adunit.ignoreShowRateBlock) return false
        return isBlocked(adunit.id)
    }

    /**
     * Fallback 候选准入判定。
     *
     * 返回 true 当且仅当 [instance] 非空、有 adunit 且该广告单元未设置
     * `ignoreShowRateBlock`。
     */
    @JvmStatic
    fun isFallbackEligible(instance: AdInstance?): Boolean {
        if (instance == null) return false
        val adunit = instance.adunit ?: return false
        // Only the ignore flag matters here; the block state is not consulted.
        return !adunit.ignoreShowRateBlock
    }

    /**
     * 获取广告 show rate 状态（调试用）
     */
    @JvmStatic
    fun getState(adunitId: String): AdShowRateState? {
        // Returns null for ids not yet loaded into memory, because it does not read from storage.
        return stateMap[adunitId]
    }

    /**
     * 获取调试用的状态信息
     * 包含：Config生效状态、强制阻止状态、TTL检查
     */
    @JvmStatic
    fun getDebugState(adunitId: String): AdShowRateState {
        val groupRef = adunitGroupMap[adunitId]
        val config = groupRef?.adunitGroup?.showRateConfig
        
        // 1. 基础全功能检查 (Config Enabled, TTL)
        if (config != null && config.isEffectivelyEnabled()) {
            // checkTTLAndRecover acts only on a state already in stateMap, so for an id not yet
            // loaded this step does nothing.
            checkTTLAndRecover(adunitId, config)
        }
        // 2. 强制阻止覆盖 (Force Block Override)
        // 如果被强制标记为阻止，但当前状态未被阻止，则强制生效
        val state = getOrLoadState(adunitId)
        // Unlike isBlocked, which only reports the forced flag, this writes the forced block into
        // the stored state.
        if (forcedBlockedSet.contains(adunitId) && !state.isBlocked) {
            synchronized(state) {
                state.markBlocked()
                persistState(adunitId, state)
            }
        }
        
        return state
    }

    /**
     * 获取所有已注册的 adunitId 与 groupRef 映射（调试用）
     */
    @JvmStatic
    fun getAdunitGroupRefs(): Map<String, AdunitGroupRef> {
        // Returns a copy, so callers get a snapshot and cannot change the registrations.
        return HashMap(adunitGroupMap)
    }

    /**
     * 获取 adunitGroup 是否开启了 show rate 控制
     */
    @JvmStatic
    fun isShowRateEnabled(adunitGroup: AdunitGroup?): Boolean {
        // False for a null group, a null config, or a config that is not effectively enabled.
        return adunitGroup?.showRateConfig?.isEffectivelyEnabled() == true
    }

    /**
     * 强制标记阻止（供调试使用）
     */
    @JvmStatic
    fun forceBlock(adunitId: String) {
        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // The blocked flag is persisted, but forcedBlockedSet lives only in memory, so after a
            // restart the unit stays blocked only until TTL, auto-recovery or a threshold recheck
            // clears the stored flag.
            state.markBlocked()
            persistState(adunitId, state)
        }
        // 添加到强制阻止集合，用于区分上报原因
        forcedBlockedSet.add(adunitId)
        // Sent even for unregistered ids; the event then carries empty group fields and partner
        // "unknown".
        trackForcedBlockedEvent(adunitId, state)
        LogTool.i(TAG, "forceBlock: adunitId=$adunitId")
    }

    /**
     * 强制恢复展示（写入持久化状态，供调试使用）
     */
    @JvmStatic
    fun forceRecover(adunitId: String) {
        val state = getOrLoadState(adunitId)
        synchronized(state) {
            // Clears the stored block in memory and on disk; TTL, auto-recovery and the threshold
            // rules apply again once the id leaves the forced set.
            state.recover()
            persistState(adunitId, state)
        }
        // 从强制阻止集合中移除
        forcedBlockedSet.remove(adunitId)
        LogTool.i(TAG, "forceRecover: adunitId=$adunitId")
    }

    /**
     * 清除所有状态
     */
    @JvmStatic
    fun clearAllStates() {
        // Registrations are dropped too, so registerAdunitGroup must run again before any record
        // call has an effect.
        stateMap.clear()
        adunitGroupMap.clear()
        forcedBlockedSet.clear()
        clearAllPersistedStates()
        LogTool.i(TAG, "clearAllStates: all states cleared")
    }

    /**
     * 清除指定广告的状态
     */
    @JvmStatic
    fun clearState(adunitId: String) {
        // Registration is kept; the next access reloads an empty state because the stored state
        // and pending keys are gone.
        stateMap.remove(adunitId)
        forcedBlockedSet.remove(adunitId)
        clearPersistedState(adunitId)
    }

    /**
     * 根据配置规则判定并更新拉黑状态。
     * 在 recordLoadSuccess 和 confirmShow 中调用。
     *
     * 拉黑条件（需同时满足）：
     * 1. 达到最小加载成功数门槛（排除样本太少时的误伤）
     * 2. showRate < minShowRate — 严格小于，达到门槛时保持开放
     */
    private fun markBlockedIfNeeded(instance: AdInstance, state: AdShowRateState, config: AdShowRateConfig) {
        // A config without minShowRate never changes the block state here.
        val minLoadSuccess = config.minLoadSuccessOrDefault
        val minShowRate = config.minShowRate ?: return

        // Below the minimum load count nothing changes, so an existing block stays in place; for
        // example, with a minimum of 10 and 9 successes the flag is left as it is.
        if (state.loadSuccessCount >= minLoadSuccess) {
            // The comparison is strict in the blocking direction: a showRate of exactly 0.30
            // against a minShowRate of 0.30 unblocks or stays open.
            if (state.showRate >= minShowRate) {
                // 展示率恢复，取消阻塞
                if (state.isBlocked) {
                    state.recover()
                    persistState(state.adunitId, state)
                    LogTool.i(TAG, "unBlocked: adunitId=${state.adunitId}, showRate=${String.format("%.2f%%", state.showRate * 100)}, minShowRate=${String.format("%.2f%%", minShowRate * 100)}")
                }
            } else {
                // 展示率较低，阻塞
                if (!state.isBlocked) {
                    state.markBlocked()
                    persistState(state.adunitId, state)
                    LogTool.i(TAG, "markBlocked: adunitId=${state.adunitId}, showRate=${String.format("%.2f%%", state.showRate * 100)}, minShowRate=${String.format("%.2f%%", minShowRate * 100)}")
                    // A blocked event is sent only on the transition to blocked, not on every call
                    // that finds the unit already blocked.
                    trackBlockedEvent(instance, state, config)
                }
            }
        }
    }

    /**
     * 确保阻止状态与当前配置一致（在 isBlocked 中调用，不上报事件）。
     */
    private fun ensureBlockedStateConsistent(state: AdShowRateState, config: AdShowRateConfig) {
        // Uses the same thresholds as markBlockedIfNeeded but sends no event, so config changes
        // picked up during isBlocked are applied quietly.
        val minLoadSuccess = config.minLoadSuccessOrDefault
        val minShowRate = config.minShowRate ?: return

        if (state.loadSuccessCount >= minLoadSuccess) {
            val currentShowRate = state.showRate
            if (currentShowRate < minShowRate) {
                if (!state.isBlocked) {
                    state.markBlocked()
                    persistState(state.adunitId, state)
                    LogTool.i(TAG, "ensureConsistent: markBlocked ${state.adunitId}, showRate=${String.format("%.2f%%", currentShowRate * 100)}")
                }
            } else {
                if (state.isBlocked) {
                    state.recover()
                    persistState(state.adunitId, state)
                    LogTool.i(TAG, "ensureConsistent: unBlocked ${state.adunitId}")
                }
            }
        }
    }

    /**
     * TTL is checked before auto-recovery; expiry clears the whole state, which also ends any
     * block, so recovery is then skipped.
     */
    private fun checkTTLAndRecover(adunitId: String, config: AdShowRateConfig) {
        // 0. 强制阻止检查
        // 如果广告被强制阻止，不参与 TTL 和自动恢复逻辑
        if (forcedBlockedSet.contains(adunitId)) return

        // Only states already in memory are checked; this does not load from storage.
        val state = stateMap[adunitId] ?: return
        val now = System.currentTimeMillis()

        synchronized(state) {
            // 1. 数据保鲜（TTL）
            val ttlDays = config.ttlDaysOrDefault
            // With ttlDays 7 the limit is 7 × 86,400,000 = 604,800,000 ms after lastUpdatedTime; a
            // ttlDays of 0 or less turns expiry off.
            if (ttlDays > 0 && now - state.lastUpdatedTime >= ttlDays * 24 * 60 * 60 * 1000L) {
                LogTool.i(TAG, "checkTTLAndRecover: TTL过期 adunitId=$adunitId")
                state.clear()
                persistState(adunitId, state)
                return
            }

            // 2. 自动恢复
            val autoRecoverDays = config.autoRecoverDaysOrDefault
            // A blockedTime of 0 means no block start was recorded, so auto-recovery is skipped.
            if (autoRecoverDays > 0 && state.isBlocked && state.blockedTime > 0) {
                // With autoRecoverDays 3 the unit is unblocked once 259,200,000 ms have passed
                // since blockedTime.
                if (now - state.blockedTime >= autoRecoverDays * 24 * 60 * 60 * 1000L) {
                    LogTool.i(TAG, "checkTTLAndRecover: 自动恢复 adunitId=$adunitId")
                    state.recover()
                    persistState(adunitId, state)
                }
            }
        }
    }

    /**
     * 获取或按需加载 adunitId 的持久化状态。
     *
     * 首次访问该 adunitId 时触发，
     * 避免在 initialize 时全量加载所有历史状态。
     */
    private fun getOrLoadState(adunitId: String): AdShowRateState {
        val existing = stateMap[adunitId]
        // The fast path returns the cached state without touching storage.
        if (existing != null) return existing

        // 尝试从持久化存储加载
        val loaded = loadStateFromStorage(adunitId) ?: AdShowRateState(adunitId)
        // 恢复 pending showCount（进程被杀前未提交的展示）
        recoverPendingShowIfNeeded(adunitId, loaded)
        // putIfAbsent 确保不会覆盖其他线程已放入的状态
        return stateMap.putIfAbsent(adunitId, loaded) ?: loaded
    }

    private fun loadStateFromStorage(adunitId: String): AdShowRateState? {
        // Before initialize there is no storage to read, so the caller starts with a fresh state.
        val p = prefs ?: return null
        val key = getStateKey(adunitId)
        val json = p.getString(key, null) ?: return null
        return try {
            // A parse failure is logged and returns null, so a corrupt entry makes the unit start
            // over with zero counts.
            gson.fromJson(json, AdShowRateState::class.java).also {
                LogTool.d(TAG, "loadStateFromStorage: adunitId=$adunitId, $it")
            }
        } catch (e: Exception) {
            LogTool.e(TAG, "loadStateFromStorage failed: ${e.message}")
            null
        }
    }

    private fun persistState(adunitId: String, state: AdShowRateState) {
        val p = prefs ?: return
        val key = getStateKey(adunitId)
        val json = gson.toJson(state)
        // apply() returns before the write reaches disk, so a kill right afterwards can lose this
        // update; shows are protected separately by the committed pending counter.
        p.edit().putString(key, json).apply()
    }

    private fun getStateKey(adunitId: String): String = "$PREFS_KEY_PREFIX$adunitId"

    /**
     * pending showCount 持久化，防止进程被杀时丢失。
     * 使用 commit() 同步写入，确保 kill 时数据已落盘。
     * recoverPendingShowIfNeeded 会把未消费的 pending 累加回 showCount。
     */
    private fun getPendingShowKey(adunitId: String): String = "$PENDING_SHOW_KEY_PREFIX$adunitId"

    /**
     * 持久化状态 + 同步消费 pending。
     * 使用 commit() 确保状态与 pending 一并落盘。
     */
    private fun persistStateAndConsumePendingShowSync(adunitId: String, state: AdShowRateState, consumeCount: Int) {
        val p = prefs ?: return
        val key = getStateKey(adunitId)
        val pendingKey = getPendingShowKey(adunitId)
        // For example, with a stored pending of 2 and consumeCount 1, remaining is 1 and is
        // written back; with pending 0 it clamps to 0 and the key is removed.
        val pending = p.getInt(pendingKey, 0)
        val remaining = (pending - consumeCount).coerceAtLeast(0)
        val json = gson.toJson(state)
        // The state and the pending change go through one editor, so a single commit writes both
        // or neither.
        val editor = p.edit().putString(key, json)
        if (remaining > 0) {
            editor.putInt(pendingKey, remaining)
        } else {
            editor.remove(pendingKey)
        }
        // commit() blocks until written and returns false on failure, which is only logged; memory
        // keeps the update either way.
        if (!editor.commit()) {
            LogTool.e(TAG, "persistStateAndConsumePendingShowSync failed: adunitId=$adunitId, pending=$pending")
        }
    }

    private fun incrementPendingShowSync(adunitId: String) {
        val p = prefs ?: return
        val pendingKey = getPendingShowKey(adunitId)
        // The read-then-write is not atomic by itself; recordShow calls this while holding the
        // unit's state lock.
        val pending = p.getInt(pendingKey, 0)
        if (!p.edit().putInt(pendingKey, pending + 1).commit()) {
            LogTool.e(TAG, "incrementPendingShowSync failed: adunitId=$adunitId")
        }
    }

    private fun clearPersistedState(adunitId: String) {
        // Removes both the JSON state and the pending counter, asynchronously.
        prefs?.edit()
            ?.remove(getStateKey(adunitId))
            ?.remove(getPendingShowKey(adunitId))
            ?.apply()
    }

    private fun clearAllPersistedStates() {
        val p = prefs ?: return
        // Matches pending keys too, because their prefix begins with PREFS_KEY_PREFIX.
        val keysToRemove = p.all.keys.filter { it.startsWith(PREFS_KEY_PREFIX) }
        if (keysToRemove.isNotEmpty()) {
            val editor = p.edit()
            keysToRemove.forEach { editor.remove(it) }
            editor.apply()
        }
    }

    /**
     * 恢复进程被杀前未消费的 pending showCount：
     * 累加到 showCount，并同步写入状态、消费 pending。
     */
    private fun recoverPendingShowIfNeeded(adunitId: String, state: AdShowRateState) {
        val p = prefs ?: return
        val pendingKey = getPendingShowKey(adunitId)
        val pending = p.getInt(pendingKey, 0)
        if (pending > 0) {
            // For example, a stored showCount of 5 with pending 2 becomes 7, and all 2 pending are
            // then consumed so the next load does not add them again.
            state.showCount += pending
            // The timestamp is refreshed, so the recovered shows count as recent for the TTL
            // check.
            state.lastUpdatedTime = System.currentTimeMillis()
            persistStateAndConsumePendingShowSync(adunitId, state, pending)
            LogTool.i(TAG, "recoverPendingShowIfNeeded: adunitId=$adunitId, pending=$pending, $state")
        }
    }


    // ======================== Analytics Tracking ========================

    private fun trackBlockedEvent(instance: AdInstance, state: AdShowRateState, config: AdShowRateConfig) {
        // Any failure while building or sending the event is logged and swallowed, so tracking
        // cannot interrupt the blocking logic.
        try {
            // Without a registration nothing is sent.
            val groupRef = adunitGroupMap[state.adunitId] ?: return
            AdTracker("ad_showrate_blocked")
                .addProperty("adunitId", state.adunitId)
                .addProperty("groupName", groupRef.groupKey)
                .addProperty("adType", groupRef.adType)
                .addProperty("slot", groupRef.slot)
                .addProperty("partner", instance.adunit?.partner ?: "unknown")
                .addProperty("showCount", state.showCount)
                .addProperty("loadSuccessCount", state.loadSuccessCount)
                .addProperty("showRate", String.format("%.2f", state.showRate))
                .addProperty("minShowRate", String.format("%.2f", config.minShowRate ?: 0f))
                .addProperty("reason", "low_show_rate")
                .addProperty("timestamp", System.currentTimeMillis())
                .send()
            LogTool.i(TAG, "trackBlockedEvent: adunitId=${state.adunitId}")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackBlockedEvent failed: ${e.message}")
        }
    }

    private fun trackForcedBlockedEvent(adunitId: String, state: AdShowRateState) {
        try {
            val groupRef = adunitGroupMap[adunitId]
            val groupKey = groupRef?.groupKey ?: ""
            val adType = groupRef?.adType ?: ""
            val slot = groupRef?.slot ?: ""

            // 尝试找到具体的 Adunit 来获取 partner 信息
            // 如果没有，则使用 unknown
            val partner = if (groupRef != null) {
                // The partner is looked up in the registered group, because no AdInstance is
                // available for a debug force block.
                val adunit = groupRef.adunitGroup.adunits?.find { it.id == adunitId }
                adunit?.partner ?: "unknown"
            } else {
                "unknown"
            }

            AdTracker("ad_showrate_blocked")
                .addProperty("adunitId", adunitId)
                .addProperty("groupName", groupKey)
                .addProperty("adType", adType)
                .addProperty("slot", slot)
                .addProperty("partner", partner)
                .addProperty("showCount", state.showCount)
                .addProperty("loadSuccessCount", state.loadSuccessCount)
                .addProperty("showRate", String.format("%.2f", state.showRate))
                .addProperty("minShowRate", String.format("%.2f", 0f)) // 强制阻止不使用 minShowRate
                .addProperty("reason", "debug_force")
                .addProperty("timestamp", System.currentTimeMillis())
                .send()
        } catch (e: Exception) {
            LogTool.e(TAG, "trackForcedBlockedEvent failed: ${e.message}")
        }
    }

    /**
     * Within this object it is called only from checkAndResetIfAllBlocked.
     */
    private fun trackRecoveredEvent(adunitId: String, groupKey: String, adType: String, slot: String, recoverType: String) {
        try {
            AdTracker("ad_showrate_recovered")
                .addProperty("adunitId", adunitId)
                .addProperty("groupName", groupKey)
                .addProperty("adType", adType)
                .addProperty("slot", slot)
                .addProperty("recoverType", recoverType)
                .addProperty("timestamp", System.currentTimeMillis())
                .send()
            LogTool.i(TAG, "trackRecoveredEvent: adunitId=$adunitId, recoverType=$recoverType")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackRecoveredEvent failed: ${e.message}")
        }
    }

    /**
     * Public, so callers outside this object can report when a fallback was used; it reads no
     * state.
     */
    @JvmStatic
    fun trackFallbackEvent(adType: String, slot: String, groupKey: String) {
        try {
            AdTracker("ad_showrate_fallback_used")
                .addProperty("adType", adType)
                .addProperty("slot", slot)
                .addProperty("groupName", groupKey)
                .addProperty("timestamp", System.currentTimeMillis())
                .send()
            LogTool.i(TAG, "trackFallbackEvent: slot=$slot, group=$groupKey")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackFallbackEvent failed: ${e.message}")
        }
    }

    /**
     * 检查组内所有广告是否都被阻止，如果是则清空它们的状态
     * 组未开启 Show Rate 时不做处理
     */
    @JvmStatic
    fun checkAndResetIfAllBlocked(adunitGroup: AdunitGroup?, adType: String, slot: String) {
        // Null or empty groups are skipped; this also keeps all() from returning true on an empty
        // list.
        if (adunitGroup == null || adunitGroup.adunits.isNullOrEmpty()) return

        val config = adunitGroup.showRateConfig
        if (config == null || !config.isEffectivelyEnabled()) return

        // 检查是否组内所有广告都被阻止
        val allBlocked = adunitGroup.adunits.all { adunit ->
            isBlocked(adunit.id)
        }

        if (allBlocked) {
            LogTool.i(TAG, "checkAndResetIfAllBlocked: 全组被标记，清空所有状态 group=${adunitGroup.name}")
            // The reset covers forced units too, but clearing their state does not remove them
            // from forcedBlockedSet, so they still report as blocked.
            adunitGroup.adunits.forEach { adunit ->
                // 清空状态
                val state = stateMap[adunit.id]
                // States already in memory are cleared under their lock and rewritten; units not
                // yet loaded just have their stored keys removed, pending included.
                if (state != null) {
                    synchronized(state) {
                        state.clear()
                        persistState(adunit.id, state)
                    }
                } else {
                    clearPersistedState(adunit.id)
                }
                // One recovered event is sent per ad unit in the group, with the reason
                // "all_marked_reset".
                trackRecoveredEvent(adunit.id, adunitGroup.name ?: "", adType, slot, "all_marked_reset")
            }
        }
    }
}
