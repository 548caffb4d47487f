/*
 * Keeps per-group counts of ad load successes and failures and uses the success rate to move a
 * dynamic floor price within a tier (an adunit) or to pick another tier. recordLoadResult is the
 * entry point: it checks the group's DynamicFloorConfig, gets or creates the AdLoadStatistics
 * stored under "adType_slot_groupName", and records the result under that object's lock. It then
 * saves the statistics and, when shouldCheck allows, runs checkAndAdjustFloor. Floor changes are
 * written straight onto the group's non-backup instances and the placement is re-sorted, while
 * tier changes are only saved to SharedPreferences. initialize must run first, because until prefs
 * is set every persistence call is skipped.
 */
package com.velsavan.ad.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.velsavan.ad.model.bo.AdInstanceGroup
import com.velsavan.ad.model.bo.AdLoadStatistics
import com.velsavan.ad.model.po.Adunit
import com.velsavan.ad.model.po.DynamicFloorConfig
import com.velsavan.ad.tracking.trackers.AdTracker
import com.velsavan.core.LogTool
import java.util.concurrent.ConcurrentHashMap

/**
 * 广告动态底价管理器
 * 负责管理每个代码位的加载统计、监控和自动调整逻辑
 *
 * 功能:
 * 1. 统计加载成功率
 * 2. 自动调整底价（在当前档位内）
 * 3. 档位切换（升级/降级）
 * 4. 持久化档位状态（SharedPreferences）
 */
object AdDynamicFloorManager {

    private const val TAG = "tortanixDynamicFloorMgr ->"
    /**
     * Names the SharedPreferences file opened by initialize. It holds both the saved tier per
     * group ("..._floorLevel") and the serialized statistics per group and tier ("stats_..."),
     * told apart only by the shape of the key.
     */
    private const val PREFS_NAME = "zen_ad_dynamic_floor"

    // 当前档位和统计数据
    private var prefs: SharedPreferences? = null
    /**
     * In-memory statistics keyed "adType_slot_groupName". recordLoadResult, putStatistics,
     * resetStats and the getters each build this key themselves, so a change to its format must be
     * made in every one of them.
     */
    private val statisticsMap = ConcurrentHashMap<String, AdLoadStatistics>()
    /**
     * Keys whose invalid config has already been logged, so the warning appears once per key.
     * Neither clearAllStats nor resetStats empties this set.
     */
    private val invalidConfigWarnedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * 检查并调整底价
     */
    private fun checkAndAdjustFloor(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        config: DynamicFloorConfig
    ) {
        val successRate = stats.successRate

        // 1. 首次检查时初始化 stats 中的动态字段
        if (!stats.isFloorInitialized) {
            // The floor and tier are seeded from the first non-backup instance in list order;
            // backup instances never seed them.
            val firstInstance = group.adInstanceList.filter { !it.isBackup }.firstOrNull()
            if (firstInstance == null) {
                LogTool.w(TAG, "checkAndAdjustFloor: no non-backup instances found for initialization")
                // Returning here leaves isFloorInitialized false, so the next check tries the
                // initialization again.
                return
            } else {
                // 优先使用实例当前的动态底价,而非配置底价
                val initialFloor = firstInstance.dynamicFloor ?: firstInstance.adunit.ecpm.toFloat()
                // The starting tier is the one configured on that instance's adunit, not any level
                // stored by saveFloorLevel.
                val initialLevel = firstInstance.adunit.floorLevel

                stats.currentDynamicFloor = initialFloor
                stats.currentFloorLevel = initialLevel
                // Set last, so later checks skip this block and keep the floor that increaseFloor
                // and decreaseFloor have since moved.
                stats.isFloorInitialized = true

                LogTool.i(TAG, "checkAndAdjustFloor: 初始化stats底价字段 currentFloor=$initialFloor, currentLevel=$initialLevel")
            }
        }

        // 2. 获取当前生效档位配置
        val currentAdunit = getCurrentAdunit(group, stats.currentFloorLevel)
        // This lookup only guards the branches below, and each handler repeats it. Nothing below
        // changes stats.currentFloorLevel, so if no adunit carries this level, every later check
        // for the group also stops here.
        if (currentAdunit == null) {
            LogTool.w(TAG, "checkAndAdjustFloor: currentAdunit not found for level=${stats.currentFloorLevel}")
            return
        }

        // 3. 调试日志：详细打印当前状态
        LogTool.i(TAG, "checkAndAdjustFloor: group=${group.name}, successRate=${String.format("%.1f%%", successRate * 100)}, config=(inc=${config.increaseThreshold}, dec=${config.decreaseThreshold}, upgrade=${config.upgradeThreshold}, downgrade=${config.downgradeThreshold})")

        // 4. 判断档位切换 vs 底价调整
        when {
            // 档位降级：成功率过低 → 切换到更低档位
            successRate <= config.downgradeThreshold -> {
                // Branch order decides overlapping thresholds: the tier-switch tests run before
                // the in-tier ones. Example with downgrade 0.3, decrease 0.5, increase 0.8 and
                // upgrade 0.95: a rate of 0.2 downgrades, 0.4 lowers the floor, 0.6 changes
                // nothing, 0.9 raises the floor and 0.97 upgrades.
                handleDowngrade(group, stats, config)
            }

            // 档位升级：成功率过高 → 切换到更高档位
            successRate >= config.upgradeThreshold -> {
                handleUpgrade(group, stats, config)
            }

            // 在当前档位内调整底价
            successRate <= config.decreaseThreshold -> {
                decreaseFloor(group, stats, config)
            }

            successRate >= config.increaseThreshold -> {
                increaseFloor(group, stats, config)
            }

            else -> {
                LogTool.d(TAG, "checkAndAdjustFloor: successRate in normal range, no adjustment needed")
            }
        }
    }

    /**
     * 清空所有统计数据
     */
    @JvmStatic
    fun clearAllStats() {
        // Only the in-memory map is emptied. Persisted statistics and saved tiers stay in
        // SharedPreferences, and putStatistics can load them again.
        statisticsMap.clear()
        LogTool.i(TAG, "clearAllStats: all stats cleared")
    }

    /**
     * 降低底价（在当前档位内）
     */
    private fun decreaseFloor(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        config: DynamicFloorConfig
    ) {
        // The tier comes from stats.currentFloorLevel, which handleDowngrade does not change.
        // After a downgrade, step and minFloor therefore still come from the tier the group is on
        // now.
        val currentAdunit = getCurrentAdunit(group, stats.currentFloorLevel) ?: run {
            LogTool.w(TAG, "decreaseFloor: currentAdunit not found for level=${stats.currentFloorLevel}")
            return
        }

        // 获取价格步长（默认1）
        val step = currentAdunit.priceStep.takeIf { it > 0 } ?: 1f

        // 获取底价下限
        val minFloor = currentAdunit.minFloor
        val currentFloor = stats.currentDynamicFloor

        // 计算新底价
        val proposedFloor = currentFloor - step
        // A priceStep of zero or below falls back to 1. The result is clamped at minFloor when
        // that is positive, otherwise at 0. Example: floor 5, step 2 and minFloor 4 give 3,
        // clamped to 4; with minFloor 0, floor 1.5 and step 2 the result is 0 instead of -0.5.
        val newFloor = if (minFloor > 0) {
            // 如果配置了 minFloor，使用它作为下限
            maxOf(proposedFloor, minFloor)
        } else {
            // 兜底保护：防止变成负数
            maxOf(proposedFloor, 0f)
        }

        // When the clamp leaves the floor where it was, for example floor 4 with minFloor 4,
        // nothing is updated, no event is sent and the counters are not decayed.
        if (newFloor < currentFloor) {
            // The new floor goes to every non-backup instance, with a placement re-sort, before
            // stats records it as the base for the next step. After the event, the counters go
            // through decayStats and are then saved under the current tier's key.
            updateDynamicFloor(newFloor, group)
            stats.currentDynamicFloor = newFloor
            LogTool.i(TAG, "调低底价: %.2f -> %.2f (step=%.2f, min=%.2f)".format(
                currentFloor, newFloor, step, minFloor
            ))

            // 埋点：底价调整
            trackFloorPriceAdjusted(
                group = group,
                adjustType = "decrease",
                stats = stats,
                oldFloor = currentFloor,
                newFloor = newFloor
            )

            // 衰减统计数据
            stats.decayStats()

            // 保存统计数据到持久化存储
            saveStatisticsToStorage(stats)
        } else {
            LogTool.d(TAG, "已达到最低底价: %.2f".format(currentFloor))
        }
    }

    /**
     * 根据 floorLevel 查找 Adunit
     */
    private fun findAdunitByFloorLevel(group: AdInstanceGroup, floorLevel: String): Adunit? {
        // Returns the first adunit in list order with that level, or null when the group has no
        // adunit list or no adunit matches.
        return group.adunitGroup.adunits?.firstOrNull { it.floorLevel == floorLevel }
    }

    /**
     * 根据 priority 查找 Adunit
     */
    private fun findAdunitByPriority(group: AdInstanceGroup, priority: Int): Adunit? {
        // Same first-match rule for priority. Priority ranks the tiers, and a larger number means
        // a higher tier.
        return group.adunitGroup.adunits?.firstOrNull { it.priority == priority }
    }

    /**
     * 查找比当前 priority 高的最低档位（用于升级跳档）
     * @return 升级目标 Adunit，null 表示没有更高档位
     */
    private fun findNextHigherTier(currentPriority: Int, group: AdInstanceGroup): Adunit? {
        // 从当前档位向上查找，找到第一个存在的高档位
        return group.adunitGroup.adunits
            ?.filter { it.priority > currentPriority }
            ?.minByOrNull { it.priority }
    }

    /**
     * 查找比当前 priority 低的最高档位（用于降级跳档）
     * @return 降级目标 Adunit，null 表示没有更低档位
     */
    private fun findNextLowerTier(currentPriority: Int, group: AdInstanceGroup): Adunit? {
        // 从当前档位向下查找，找到第一个存在的低档位
        return group.adunitGroup.adunits
            ?.filter { it.priority < currentPriority }
            ?.maxByOrNull { it.priority }
    }

    /**
     * 获取当前生效档位的 Adunit
     */
    private fun getCurrentAdunit(group: AdInstanceGroup, floorLevel: String): Adunit? {
        // 从 adunits 中查找对应 floorLevel 的配置
        return group.adunitGroup.adunits?.firstOrNull { it.floorLevel == floorLevel }
    }

    /**
     * 获取当前档位级别
     *
     * @param group AdInstanceGroup 实例
     * @return 档位级别字符串，未初始化返回空字符串
     */
    @JvmStatic
    fun getCurrentFloorLevel(group: AdInstanceGroup?): String {
        // An empty string stands for "unknown". It is returned for a null group or placement and
        // when no statistics exist for the key.
        if (group == null || group.placement == null) {
            return ""
        }

        val key = "${group.placement.adType}_${group.placement.slot}_${group.name}"
        val stats = statisticsMap[key] ?: return ""

        // This object sets this level only when the first check initializes the floor fields. Tier
        // switches stored by saveFloorLevel do not change it.
        return stats.currentFloorLevel
    }

    /**
     * 获取当前档位的 Priority
     *
     * @param group AdInstanceGroup 实例
     * @return 当前档位的 Priority，未初始化返回 -1
     */
    @JvmStatic
    fun getCurrentPriority(group: AdInstanceGroup?): Int {
        // -1 means unknown: a null group or placement, no statistics, an empty level, or a level
        // that no adunit in the group carries.
        if (group == null || group.placement == null) {
            return -1
        }

        val key = "${group.placement.adType}_${group.placement.slot}_${group.name}"
        val stats = statisticsMap[key] ?: return -1

        // 通过 currentFloorLevel 从 adunits 列表中查找对应的 Adunit 并返回其 priority
        val currentLevel = stats.currentFloorLevel
        if (currentLevel.isEmpty()) {
            return -1
        }

        // With duplicate levels in the list, the priority of the first match is returned.
        val currentAdunit = group.adunitGroup?.adunits?.firstOrNull { it.floorLevel == currentLevel }
        return currentAdunit?.priority ?: -1
    }

    /**
     * 获取统计信息（用于调试和监控）
     *
     * @param group AdInstanceGroup 实例
     * @return FloorStats 统计信息，未初始化返回 null
     */
    @JvmStatic
    fun getFloorStats(group: AdInstanceGroup): FloorStats? {
        val key = "${group.placement.adType}_${group.placement.slot}_${group.name}"
        val stats = statisticsMap[key] ?: return null

        // 加锁读取统计数据，保证 successCount/failCount 一致性
        synchronized(stats) {
            // The snapshot is built inside a lock on the same object recordLoadResult locks. The
            // counts and the rate therefore come from one state, not from before and after a
            // concurrent update.
            return FloorStats(
                totalLoadCount = stats.totalLoadCount,
                successCount = stats.successCount,
                failCount = stats.failedCount,
                successRate = stats.successRate
            )
        }
    }

    /**
     * 获取持久化的档位
     */
    @JvmStatic
    fun getSavedFloorLevel(adType: String, slot: String, groupName: String): String? {
        // Null is returned both before initialize and when nothing has been saved, so the return
        // value alone does not tell the two apart.
        if (prefs == null) {
            LogTool.w(TAG, "getSavedFloorLevel: prefs not initialized")
            return null
        }
        val key = getStorageKey(adType, slot, groupName)
        val savedLevel = prefs?.getString(key, null)
        if (savedLevel != null) {
            LogTool.i(TAG, "读取保存的档位: $key = $savedLevel")
        }
        return savedLevel
    }

    /**
     * 生成统计数据存储 key
     * 包含 currentFloorLevel，确保档位隔离
     */
    private fun getStatsStorageKey(stats: AdLoadStatistics): String {
        // The tier is part of the key, so each tier keeps its own counters, and a change of
        // currentFloorLevel makes later saves and loads use another entry. Example: adType
        // "banner", slot "home", group "g1" and level "L2" give "stats_banner_home_g1_L2".
        return "stats_${stats.adType}_${stats.slot}_${stats.groupName}_${stats.currentFloorLevel}"
    }

    /**
     * 生成持久化存储 key
     */
    private fun getStorageKey(adType: String, slot: String, groupName: String): String {
        // One entry per group with no tier in the key, so each saveFloorLevel overwrites the tier
        // saved before.
        return "${adType}_${slot}_${groupName}_floorLevel"
    }

    /**
     * 处理降级（成功率过低）
     * 支持跳档降级，防止 priority gap 导致档位丢失
     */
    private fun handleDowngrade(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        config: DynamicFloorConfig
    ) {
        // Tiers are ordered by priority, and a lower number is a lower tier.
        val currentAdunit = getCurrentAdunit(group, stats.currentFloorLevel) ?: run {
            LogTool.w(TAG, "handleDowngrade: currentAdunit not found for level=${stats.currentFloorLevel}")
            return
        }

        // 查找下一档位（priority - 1），如果不存在则向下跳档
        var nextTier = findAdunitByPriority(group, currentAdunit.priority - 1)

        // When the adjacent priority is missing, the nearest lower one is used. Example with
        // priorities 1, 2 and 5: from 5, priority 4 is absent, so findNextLowerTier picks 2. From
        // 1 nothing is lower, and only the floor is lowered.
        if (nextTier == null) {
            // 如果 p-1 不存在（priority gap），尝试跳档
            nextTier = findNextLowerTier(currentAdunit.priority, group)
            if (nextTier != null) {
                LogTool.i(TAG, "检测到priority gap，跳档降级: p${currentAdunit.priority} -> p${nextTier.priority}")
            }
        }

        // Only the saved tier changes here; stats.currentFloorLevel and the instances stay as they
        // are. Unlike handleUpgrade, a downgrade overwrites whatever tier was saved before.
        // Whether or not a lower tier exists, the method then calls decreaseFloor.
        if (nextTier != null) {
            // 切换到下一档位
            saveFloorLevel(
                adType = stats.adType,
                slot = stats.slot,
                groupName = stats.groupName,
                floorLevel = nextTier.floorLevel
            )

            LogTool.i(TAG, "降档: ${currentAdunit.floorLevel}(p${currentAdunit.priority}) -> ${nextTier.floorLevel}(p${nextTier.priority})")

            // 埋点：档位降级
            trackFloorLevelDowngraded(
                stats = stats,
                currentAdunit = currentAdunit,
                targetAdunit = nextTier,
                newFloor = stats.currentDynamicFloor,
                group = group
            )
        } else {
            // 已经是最低档位
            LogTool.i(TAG, "已是最低档: ${currentAdunit.floorLevel}, 尝试进一步调低底价")
        }

        // 降档后尝试降低底价
        decreaseFloor(group, stats, config)
    }

    /**
     * 处理升级（成功率过高）
     * 支持跳档升级，防止 priority gap 导致档位丢失
     */
    private fun handleUpgrade(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        config: DynamicFloorConfig
    ) {
        // Priority again ranks the tiers, and upgrading looks for the next larger number.
        val currentAdunit = getCurrentAdunit(group, stats.currentFloorLevel) ?: run {
            LogTool.w(TAG, "handleUpgrade: currentAdunit not found for level=${stats.currentFloorLevel}")
            return
        }

        // 查找上一档位（priority + 1），如果不存在则向上跳档
        var targetTier = findAdunitByPriority(group, currentAdunit.priority + 1)

        // Example with priorities 1, 2 and 5: from 2, priority 3 is absent, so findNextHigherTier
        // picks 5.
        if (targetTier == null) {
            // 如果 p+1 不存在（priority gap），尝试跳档
            targetTier = findNextHigherTier(currentAdunit.priority, group)
            if (targetTier != null) {
                LogTool.i(TAG, "检测到priority gap，跳档升级: p${currentAdunit.priority} -> p${targetTier.priority}")
            }
        }

        if (targetTier == null) {
            // 已经是最高档位
            LogTool.d(TAG, "已是最高档位: ${currentAdunit.floorLevel}(p${currentAdunit.priority})")
            // At the top tier the method returns before increaseFloor. So unlike a downgrade at
            // the bottom tier, a high rate at the top tier does not move the floor.
            return
        }

        // 检查持久化档位，只允许向上升级
        val savedLevel = getSavedFloorLevel(stats.adType, stats.slot, stats.groupName)
        // A saved tier is kept when it ranks above the target, so an earlier larger jump is not
        // undone by a smaller one. Example: current p2 and target p3 with saved p5 saves p5; with
        // saved p1 it saves p3. A saved level that no adunit carries counts as no saved tier.
        val savedAdunit = if (savedLevel != null) {
            findAdunitByFloorLevel(group, savedLevel)
        } else {
            null
        }

        // 如果持久化档位优先级更高（p值更大），则保留持久化档位
        // 否则使用 targetTier 升级
        val finalTargetTier = if (savedAdunit != null && savedAdunit.priority > targetTier.priority) {
            savedAdunit  // 持久化层已升级，使用持久化结果
        } else {
            targetTier
        }

        // 切换到上一档位
        saveFloorLevel(
            adType = stats.adType,
            slot = stats.slot,
            groupName = stats.groupName,
            floorLevel = finalTargetTier.floorLevel
        )

        // Both targetTier and finalTargetTier are logged and tracked, because they differ whenever
        // the saved tier wins.
        LogTool.i(TAG, "升档: ${currentAdunit.floorLevel}(p${currentAdunit.priority}) -> ${targetTier.floorLevel}(p${targetTier.priority}), 最终保存=${finalTargetTier.floorLevel}(p${finalTargetTier.priority})")

        // 埋点：档位升级
        trackFloorLevelUpgraded(
            stats = stats,
            currentAdunit = currentAdunit,
            targetAdunit = targetTier,
            finalAdunit = finalTargetTier,
            group = group
        )

        // 升档后尝试提高底价
        increaseFloor(group, stats, config)
    }

    /**
     * 提高底价（在当前档位内）
     */
    private fun increaseFloor(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        config: DynamicFloorConfig
    ) {
        // Same lookup as in decreaseFloor: after an upgrade stats.currentFloorLevel has not moved,
        // so step and maxFloor come from the current tier.
        val currentAdunit = getCurrentAdunit(group, stats.currentFloorLevel) ?: run {
            LogTool.w(TAG, "increaseFloor: currentAdunit not found for level=${stats.currentFloorLevel}")
            return
        }

        // 获取价格步长（默认1）
        val step = currentAdunit.priceStep.takeIf { it > 0 } ?: 1f

        // 获取底价上限
        val maxFloor = currentAdunit.maxFloor
        val currentFloor = stats.currentDynamicFloor

        // 计算新底价
        val proposedFloor = currentFloor + step
        // A maxFloor of zero or below means there is no ceiling. Example: floor 9.5, step 1 and
        // maxFloor 10 give min(10.5, 10) = 10. With the floor already at 10 the result equals it,
        // and nothing changes.
        val newFloor = if (maxFloor > 0) {
            minOf(proposedFloor, maxFloor)
        } else {
            // maxFloor 未配置，仅按步长递增
            proposedFloor
        }

        // Same order as decreaseFloor: instances first, then stats, the event, the decay and the
        // save.
        if (newFloor > currentFloor) {
            updateDynamicFloor(newFloor, group)
            stats.currentDynamicFloor = newFloor
            LogTool.i(TAG, "调高底价: %.2f -> %.2f (step=%.2f, max=%.2f)".format(
                currentFloor, newFloor, step, maxFloor
            ))

            // 埋点：底价调整
            trackFloorPriceAdjusted(
                group = group,
                adjustType = "increase",
                stats = stats,
                oldFloor = currentFloor,
                newFloor = newFloor
            )

            // 衰减统计数据
            stats.decayStats()

            // 保存统计数据到持久化存储
            saveStatisticsToStorage(stats)
        } else {
            LogTool.d(TAG, "已达到最高底价: %.2f".format(currentFloor))
        }
    }

    /**
     * 初始化管理器
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Must run before any persistence. Until prefs is set, saves, loads and removals are
        // skipped, with a warning only from saveFloorLevel and getSavedFloorLevel. Calling this
        // again replaces the handle.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        LogTool.i(TAG, "AdDynamicFloorManager initialized with SharedPreferences")
    }

    /**
     * 从持久化存储加载统计数据
     * 应用重启后恢复统计数据
     */
    private fun loadStatisticsFromStorage(stats: AdLoadStatistics, maxWindowSize: Int) {
        // Loads the entry for the tier in stats.currentFloorLevel as it stands at call time, so
        // that field decides which stored counters are found.
        if (prefs == null) return

        val key = getStatsStorageKey(stats)
        val json = prefs?.getString(key, null) ?: return

        try {
            // A parse failure or any other exception is caught below and logged, and stats is left
            // as the caller passed it.
            val saved = Gson().fromJson(json, AdLoadStatistics::class.java)
            if (saved != null) {
                // 检查是否过期（超过 7 天（604800000ms）则视为过期）
                val age = System.currentTimeMillis() - saved.updateTime
                // 3600000 × 24 × 7 = 604800000 ms, that is seven days counted from the saved
                // updateTime. An older entry is deleted and nothing is restored.
                if (age > 3600_000L * 24 * 7) {
                    LogTool.w(TAG, "loadStatistics: 数据已过期(>7天)，丢弃旧数据")
                    removeStatisticsFromStorage(stats)
                    return
                }

                val savedTotalLoadCount = saved.totalLoadCount
                val savedSuccessCount = saved.successCount
                val savedFailCount = saved.failedCount

                val totalLoadCount: Int
                val successCount: Int
                val failedCount: Int

                // 读取时若已达到窗口上限，则按比例衰减到半个窗口
                if (maxWindowSize > 0 && savedTotalLoadCount >= maxWindowSize) {
                    // A full saved window is scaled to half a window with the success ratio kept.
                    // Example: window 100 and a saved total of 150 with 120 successes give total
                    // 50, ratio 1/3, 40 successes and 10 failures. Failures are total minus
                    // successes here, so the saved failure count is ignored. A window of zero or
                    // below turns scaling off.
                    totalLoadCount = maxWindowSize / 2
                    val ratio = totalLoadCount.toDouble() / savedTotalLoadCount.toDouble()
                    // Math.rint rounds halves to the even integer, so 12.5 becomes 12.
                    successCount = Math.rint(savedSuccessCount * ratio).toInt()
                    failedCount = totalLoadCount - successCount
                    LogTool.i(TAG, "loadStatistics: 触发读取时衰减 $savedTotalLoadCount -> $totalLoadCount")
                } else {
                    totalLoadCount = savedTotalLoadCount
                    successCount = savedSuccessCount
                    failedCount = savedFailCount
                }

                // Only these values are taken from the saved object; its other serialized fields
                // are not read back.
                stats.restoreCounters(
                    successCount,
                    failedCount,
                    totalLoadCount,
                    saved.lifetimeLoadCount,
                    saved.updateTime
                )
            }
        } catch (e: Exception) {
            // Errors are only logged, and the caller goes on with the counters stats already had.
            LogTool.e(TAG, "loadStatisticsFromStorage failed: ${e.message}")
        }
    }

    /**
     * 设置或更新统计数据
     * 先从持久化存储加载统计数据，避免覆盖已有统计
     */
    @JvmStatic
    fun putStatistics(stats: AdLoadStatistics, maxWindowSize: Int = 100) {
        // Same key format as recordLoadResult, so this object becomes the one recordLoadResult
        // updates, replacing any existing entry. Counters are restored before the put, so lookups
        // through the map find it already restored.
        val key = "${stats.adType}_${stats.slot}_${stats.groupName}"

        // 先从持久化存储加载统计数据，避免覆盖丢失
        loadStatisticsFromStorage(stats, maxWindowSize)

        statisticsMap[key] = stats
        LogTool.i(TAG, "putStatistics: key=$key, restored=(total=${stats.totalLoadCount}, life=${stats.lifetimeLoadCount}), currentLevel=${stats.currentFloorLevel}, currentFloor=${stats.currentDynamicFloor}")
    }

    /**
     * 记录加载结果并更新统计数据
     *
     * @param group AdInstanceGroup 实例
     * @param isSuccess 加载是否成功
     */
    @JvmStatic
    fun recordLoadResult(group: AdInstanceGroup, isSuccess: Boolean) {
        // 1. 获取 AdunitGroup 和动态底价配置
        val adunitGroup = group.adunitGroup ?: return
        // Groups without an adunit group or config are ignored, as are groups with a disabled
        // config; nothing is counted for them.
        val config = adunitGroup.dynamicFloorConfig ?: return

        // 2. 检查是否启用动态底价功能
        if (!config.enabled) {
            return
        }

        val configIssues = StringBuilder()
        // validate writes its reasons into configIssues. An invalid config stops counting for this
        // group on every call, while the warning is logged only once.
        if (!config.validate(configIssues)) {
            val warnKey = "${group.placement.adType}_${group.placement.slot}_${group.name}"
            // add returns true only the first time a key enters the set.
            if (invalidConfigWarnedKeys.add(warnKey)) {
                LogTool.w(TAG, "recordLoadResult: 非法 DynamicFloorConfig，跳过动态底价，key=$warnKey, reason=$configIssues")
            }
            return
        }

        // 3. 生成存储key
        val key = "${group.placement.adType}_${group.placement.slot}_${group.name}"

        // 4. 获取或创建统计数据
        val stats = statisticsMap.getOrPut(key) {
            // On a ConcurrentHashMap, Kotlin's getOrPut may build an extra instance in a race but
            // returns the one actually stored. Statistics created here skip
            // loadStatisticsFromStorage; persisted counters come back only through putStatistics.
            AdLoadStatistics(
                adType = group.placement.adType,
                slot = group.placement.slot,
                groupName = group.name
            )
        }

        // 5. 使用锁保护统计数据更新和检查（保证原子性）
        synchronized(stats) {
            // 6. 记录加载结果（根据 maxStatisticsWindow 自适应衰减）
            stats.recordResult(isSuccess, config.maxStatisticsWindow)
            // Saved after every result, not only after adjustments, under the key of the current
            // tier.
            LogTool.d(TAG, "recordLoadResult: key=$key, success=$isSuccess, $stats")

            // 保存统计数据到持久化存储，应用重启后自动恢复
            saveStatisticsToStorage(stats)

            // 7. 检查是否需要调整底价
            if (stats.shouldCheck(config.checkInterval)) {
                // Runs inside the lock taken above, so two results for the same group never
                // interleave in the adjustment. Groups with other keys lock other objects and run
                // in parallel.
                checkAndAdjustFloor(group, stats, config)
            }
        }
    }

    /**
     * 删除统计数据
     */
    private fun removeStatisticsFromStorage(stats: AdLoadStatistics) {
        if (prefs == null) return
        val key = getStatsStorageKey(stats)
        // Removes only the entry for the tier currently held in stats.
        prefs?.edit()?.remove(key)?.apply()
    }

    /**
     * 重置统计数据
     */
    @JvmStatic
    fun resetStats(adType: String, slot: String, groupName: String) {
        val key = "${adType}_${slot}_${groupName}"
        // Only memory is cleared; the persisted counters and the saved tier remain.
        statisticsMap.remove(key)
        LogTool.i(TAG, "resetStats: key=$key removed")
    }

    /**
     * 保存当前档位
     */
    @JvmStatic
    fun saveFloorLevel(adType: String, slot: String, groupName: String, floorLevel: String) {
        if (prefs == null) {
            LogTool.w(TAG, "saveFloorLevel: prefs not initialized")
            return
        }
        val key = getStorageKey(adType, slot, groupName)
        // SharedPreferences apply updates the in-memory copy at once and writes to disk in the
        // background, so a following getSavedFloorLevel already sees the new level.
        prefs?.edit()?.putString(key, floorLevel)?.apply()
        LogTool.i(TAG, "保存档位: $key = $floorLevel")
    }

    /**
     * 保存统计数据到持久化存储
     * key 中包含 currentFloorLevel，确保档位隔离
     */
    private fun saveStatisticsToStorage(stats: AdLoadStatistics) {
        // Skipped silently before initialize, so statistics gathered earlier are never written.
        if (prefs == null) return

        val key = getStatsStorageKey(stats)
        // The whole object is serialized, though loading reads back only the counters, lifetime
        // count and update time.
        val json = Gson().toJson(stats)
        prefs?.edit()?.putString(key, json)?.apply()
    }

    /**
     * 埋点事件名：档位调整
     */
    private const val EVENT_FLOOR_LEVEL_DOWNGRADED = "floor_level_downgraded"  // 档位降级
    private const val EVENT_FLOOR_LEVEL_UPGRADED = "floor_level_upgraded"      // 档位升级

    /**
     * 埋点：档位降级
     */
    private fun trackFloorLevelDowngraded(
        stats: AdLoadStatistics,
        currentAdunit: Adunit,
        targetAdunit: Adunit?,
        newFloor: Float,
        group: AdInstanceGroup
    ) {
        // A null target counts as the lowest tier, and the event then repeats the current level
        // and priority as the new ones.
        val isLowestTier = targetAdunit == null
        // Every tracker catches its own exceptions, so a failed event never interrupts the floor
        // logic that called it.
        try {
            // 遍历检查所有实例的 isBackup
            val hasBackup = group.adInstanceList.any { it.isBackup }

            // targetLevel 为降级到的目标档位
            val targetLevel = targetAdunit?.floorLevel ?: currentAdunit.floorLevel
            val targetPriority = targetAdunit?.priority ?: currentAdunit.priority

            // effectTime is fixed to next_launch, matching handleDowngrade, which only saves the
            // tier.
            AdTracker(EVENT_FLOOR_LEVEL_DOWNGRADED)
                .addProperty("adType", stats.adType)
                .addProperty("slot", stats.slot)
                .addProperty("groupName", stats.groupName)
                .addProperty("oldLevel", currentAdunit.floorLevel)
                .addProperty("newLevel", targetLevel)
                .addProperty("targetLevel", targetLevel)  // 目标档位
                .addProperty("oldPriority", currentAdunit.priority)
                .addProperty("newPriority", targetPriority)
                .addProperty("successRate", String.format("%.2f", stats.successRate))
                .addProperty("effectTime", "next_launch")  // 下次启动生效
                .addProperty("isLowestTier", isLowestTier)
                .addProperty("hasBackup", hasBackup)       // 是否配置了兜底广告
                .addProperty("timestamp", System.currentTimeMillis())
                .send()

            LogTool.i(TAG, "trackFloorLevelDowngraded: event=$EVENT_FLOOR_LEVEL_DOWNGRADED sent (level: ${currentAdunit.floorLevel} -> $targetLevel, priority: ${currentAdunit.priority} -> $targetPriority, isLowestTier=$isLowestTier, hasBackup=$hasBackup)")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackFloorLevelDowngraded failed: ${e.message}")
        }
    }

    /**
     * 埋点：档位升级
     */
    private fun trackFloorLevelUpgraded(
        stats: AdLoadStatistics,
        currentAdunit: Adunit,
        targetAdunit: Adunit,
        finalAdunit: Adunit,  // 最终保存档位
        group: AdInstanceGroup
    ) {
        try {
            // newLevel and newPriority report the tier actually saved and targetLevel the one
            // requested; they differ when a higher saved tier was kept.
            AdTracker(EVENT_FLOOR_LEVEL_UPGRADED)
                .addProperty("adType", stats.adType)
                .addProperty("slot", stats.slot)
                .addProperty("groupName", stats.groupName)
                .addProperty("oldLevel", currentAdunit.floorLevel)
                .addProperty("newLevel", finalAdunit.floorLevel)  // 使用最终保存档位
                .addProperty("targetLevel", targetAdunit.floorLevel)  // 请求升级目标
                .addProperty("oldPriority", currentAdunit.priority)
                .addProperty("newPriority", finalAdunit.priority)  // 使用最终保存优先级
                .addProperty("successRate", String.format("%.2f", stats.successRate))
                .addProperty("effectTime", "next_launch")  // 下次启动生效
                .addProperty("timestamp", System.currentTimeMillis())
                .send()

            LogTool.i(TAG, "trackFloorLevelUpgraded: event=$EVENT_FLOOR_LEVEL_UPGRADED sent (level: ${currentAdunit.floorLevel} -> ${finalAdunit.floorLevel}, priority: ${currentAdunit.priority} -> ${finalAdunit.priority})")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackFloorLevelUpgraded failed: ${e.message}")
        }
    }

    /**
     * 埋点：底价检查
     */
    private fun trackFloorLoadCheck(
        group: AdInstanceGroup,
        stats: AdLoadStatistics,
        currentFloor: Float,
        currentLevel: String,
        currentPriority: Int
    ) {
        try {
            val firstInstance = group.adInstanceList.filter { !it.isBackup }.firstOrNull()
            // Partner comes from the first non-backup instance, with "unknown" when there is none.
            val partner = firstInstance?.adunit?.partner ?: "unknown"

            AdTracker("floor_load_check")
                .addProperty("adType", stats.adType)
                .addProperty("slot", stats.slot)
                .addProperty("groupName", stats.groupName)
                .addProperty("partner", partner)
                .addProperty("currentFloor", currentFloor)
                .addProperty("currentLevel", currentLevel)
                .addProperty("currentPriority", currentPriority)
                .addProperty("successCount", stats.successCount)
                .addProperty("failedCount", stats.failedCount)
                .addProperty("totalLoadCount", stats.totalLoadCount)
                .addProperty("successRate", String.format("%.2f", stats.successRate))
                .addProperty("timestamp", System.currentTimeMillis())
                .send()

            LogTool.d(TAG, "trackFloorLoadCheck: event=floor_load_check sent (level=$currentLevel, floor=$currentFloor, successRate=${String.format("%.1f%%", stats.successRate * 100)})")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackFloorLoadCheck failed: ${e.message}")
        }
    }

    /**
     * 埋点：底价调整
     */
    private fun trackFloorPriceAdjusted(
        group: AdInstanceGroup,
        adjustType: String,
        stats: AdLoadStatistics,
        oldFloor: Float,
        newFloor: Float
    ) {
        try {
            // 统计是否有广告商支持 floorPrice 透传动态下发
            val nonBackupInstances = group.adInstanceList.filter { !it.isBackup }
            // Counts only non-backup instances, the same set that updateDynamicFloor changes.
            val totalCount = nonBackupInstances.size
            val supportedCount = nonBackupInstances.count { it.supportsFloorPriceUpdate() }
            // Only instances that also support updates are counted as deferred, so deferredCount
            // never exceeds supportedCount.
            val deferredCount = nonBackupInstances.count {
                it.supportsFloorPriceUpdate() && it.isFloorPriceUpdateDeferred()
            }

            // 判断调整生效类型
            val supportsFloorPriceUpdate = supportedCount > 0
            // Example: 3 instances with 2 supporting and 1 deferred give floor_apply_mixed, and 2
            // deferred give floor_apply_on_next_load. With none supporting the result is
            // sort_only, whatever the deferral.
            val effectType = when {
                !supportsFloorPriceUpdate -> "sort_only"  // 当前没有实例支持动态底价下发，只生效排序
                deferredCount == 0 -> "floor_sync_dispatched"
                deferredCount == supportedCount -> "floor_apply_on_next_load"
                else -> "floor_apply_mixed"  // 部分实例即时下发，部分下一次加载生效
            }

            // 获取当前档位信息
            val firstInstance = nonBackupInstances.firstOrNull()
            // Level and priority come from the first non-backup instance's adunit, not from stats,
            // with "unknown" and 0 when there is none.
            val currentFloorLevel = firstInstance?.adunit?.floorLevel ?: "unknown"
            val currentPriority = firstInstance?.adunit?.priority ?: 0

            // 判断调整原因
            val reason = if (adjustType == "increase") "success_rate_high" else "fail_rate_high"

            // Any adjustType other than "increase" is reported with reason fail_rate_high.
            AdTracker("floor_price_adjusted")
                .addProperty("adType", group.placement.adType)
                .addProperty("slot", group.placement.slot)
                .addProperty("groupName", group.name)
                .addProperty("partner", firstInstance?.adunit?.partner ?: "unknown")
                .addProperty("currentFloorLevel", currentFloorLevel)  // 当前档位标识
                .addProperty("currentPriority", currentPriority)  // 当前档位优先级
                .addProperty("adjustType", adjustType)
                .addProperty("reason", reason)  // 调整原因
                .addProperty("oldFloor", oldFloor)
                .addProperty("newFloor", newFloor)
                .addProperty("successRate", String.format("%.2f", stats.successRate))
                .addProperty("failRate", String.format("%.2f", stats.failureRate))
                .addProperty("totalLoadCount", stats.totalLoadCount)
                .addProperty("effectType", effectType)
                .addProperty("supportedCount", supportedCount)  // 支持动态下发的数量
                .addProperty("totalCount", totalCount)  // 总广告商数量
                .addProperty("floorSyncSupported", supportsFloorPriceUpdate)  // 是否有广告商支持动态下发
                .addProperty("timestamp", System.currentTimeMillis())
                .send()

            LogTool.i(TAG, "trackFloorPriceAdjusted: event=floor_price_adjusted sent (adjustType=$adjustType, reason=$reason, floor: $oldFloor -> $newFloor, effectType=$effectType)")
        } catch (e: Exception) {
            LogTool.e(TAG, "trackFloorPriceAdjusted failed: ${e.message}")
        }
    }

    /**
     * 更新动态底价值到所有非兜底实例
     */
    private fun updateDynamicFloor(newFloor: Float, group: AdInstanceGroup) {
        // Backup instances keep their own floor, while every other instance gets the same value;
        // the placement then re-sorts its cached instances.
        group.adInstanceList.forEach { adInstance ->
            if (!adInstance.isBackup) {
                adInstance.dynamicFloor = newFloor
            }
        }
        // 动态调整底价后重新排序缓存实例
        group.placement.resortCachedAdInstances()
    }

    /**
     * 统计信息数据类（用于调试和监控）
     */
    data class FloorStats(
        val totalLoadCount: Int,
        val successCount: Int,
        val failCount: Int,
        val successRate: Float
    )
}
