/*
 * Holds load success and failure counts for one ad type, slot and group, plus mutable
 * dynamic-floor fields. A bounded window of counts feeds the rates, and a lifetime count drives
 * periodic checks. recordResult updates both and halves the window on overflow; decayStats shrinks
 * the window by a ratio while keeping its success rate. resetCounters clears only the window, and
 * restoreCounters reloads persisted values. Equality uses only the three key strings.
 */
package com.velsavan.ad.model.bo

/**
 * 广告加载统计信息。
 */
data class AdLoadStatistics(
    val adType: String,       // 广告类型
    val slot: String,         // 广告分位
    val groupName: String      // 广告组名称
) {
    /** 当前滑动窗口内的成功次数。 */
    var successCount: Int = 0
        private set

    /** 当前滑动窗口内的失败次数。 */
    var failedCount: Int = 0
        private set

    /** 当前滑动窗口内的总拉取次数（用于滑窗比率计算）。 */
    var totalLoadCount: Int = 0
        private set

    /** 全局累计拉取次数（不因滑窗滚动而重置，用于低频检查逻辑）。 */
    var lifetimeLoadCount: Long = 0
        private set

    /**
     * Set only by recordResult and restoreCounters; decayStats and resetCounters leave it
     * unchanged.
     */
    var updateTime: Long = System.currentTimeMillis()

    /** 当前动态 floor。 */
    var currentDynamicFloor: Float = 0f

    /** 当前楼层级别描述。 */
    var currentFloorLevel: String = ""

    /** floor 是否已初始化。 */
    var isFloorInitialized: Boolean = false

    /**
     * 成功率（基于滑动窗口内的数据）。
     */
    val successRate: Float
        get() = if (totalLoadCount > 0) successCount.toFloat() / totalLoadCount else 0f

    /**
     * 失败率（基于滑动窗口内的数据）。
     */
    val failureRate: Float
        get() = if (totalLoadCount > 0) failedCount.toFloat() / totalLoadCount else 0f

    /**
     * 记录加载结果。
     *
     * 当总加载次数超过窗口大小时，成功次数与总次数各减半保留。
     *
     * @param success 是否加载成功
     * @param maxWindowSize 滑动窗口最大容量
     */
    fun recordResult(success: Boolean, maxWindowSize: Int = 100) {
        updateTime = System.currentTimeMillis()
        // Grows on every call and is never halved, decayed or reset, only overwritten by
        // restoreCounters.
        lifetimeLoadCount++
        totalLoadCount++
        if (success) {
            successCount++
        } else {
            failedCount++
        }

        // A window size of 0 or less disables the cap. round sends ties to even, so with window
        // 100, a total of 101 with 60 successes becomes total 50, successes 30, failures 20.
        if (maxWindowSize > 0 && totalLoadCount > maxWindowSize) {
            val newTotal = kotlin.math.round(totalLoadCount * 0.5).toInt()
            val newSuccess = kotlin.math.round(successCount * 0.5).toInt()
            successCount = newSuccess
            totalLoadCount = newTotal
            // Failures are derived from the total, so success plus failed equals total after
            // halving.
            failedCount = newTotal - newSuccess
        }
    }

    /**
     * Clears only the window counts and keeps lifetimeLoadCount, updateTime and the floor fields.
     */
    fun resetCounters() {
        successCount = 0
        failedCount = 0
        totalLoadCount = 0
    }

    /**
     * Takes the values as given, with no check that success plus failed equals total.
     */
    fun restoreCounters(success: Int, failed: Int, total: Int, lifetime: Long, updateTime: Long) {
        successCount = success
        failedCount = failed
        totalLoadCount = total
        lifetimeLoadCount = lifetime
        this.updateTime = updateTime
    }

    /**
     * 数据衰减：按比例保留统计数据。
     *
     * 使用 ceil 并至少保留 1，保证总次数不会变成 0。
     *
     * 衰减规则：
     * - ratio = 0.5：数据保留一半
     * - ratio = 0.6：数据保留 60%
     * - ratio = 0.8：数据保留 80%
     *
     * 注意：成功率在衰减前后基本保持不变。
     *
     * @param ratio 保留比例（0.0-1.0，不含端点）
     */
    fun decayStats(ratio: Float = 0.5f) {
        // Does nothing on an empty window or a ratio outside the open range from 0 to 1.
        if (totalLoadCount > 0 && ratio > 0f && ratio < 1f) {
            val currentSuccessRate = successRate
            // Total 10 with 6 successes at ratio 0.5: rate 0.6, total ceil(5)=5, successes
            // round(3.0)=3, failures 2. A total of 1 stays 1, and lifetimeLoadCount is untouched.
            val newTotalLoadCount = kotlin.math.ceil(totalLoadCount * ratio).toInt().coerceAtLeast(1)
            val newSuccessCount = kotlin.math.round(newTotalLoadCount * currentSuccessRate).toInt().coerceAtMost(newTotalLoadCount)
            totalLoadCount = newTotalLoadCount
            successCount = newSuccessCount
            failedCount = newTotalLoadCount - newSuccessCount
        }
    }

    /** 判断累计拉取次数是否为 checkInterval 的倍数（用于低频检查触发）。 */
    fun shouldCheck(checkInterval: Int): Boolean {
        if (checkInterval <= 0) return false
        // Lifetime 200 with interval 50 gives true; since recordResult adds one per call, this is
        // true once every checkInterval loads.
        return lifetimeLoadCount > 0 && lifetimeLoadCount % checkInterval == 0L
    }

    override fun toString(): String {
        return "AdLoadStatistics(adType='$adType', slot='$slot', groupName='$groupName', " +
                "success=$successCount, failed=$failedCount, total=$totalLoadCount, " +
                "successRate=${String.format("%.2f%%", successRate * 100)})"
    }

    /**
     * Counters and floor fields are ignored, so two instances with the same key compare equal and
     * collide in maps and sets.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdLoadStatistics) return false
        return adType == other.adType && slot == other.slot && groupName == other.groupName
    }

    override fun hashCode(): Int {
        var result = adType.hashCode()
        result = 31 * result + slot.hashCode()
        result = 31 * result + groupName.hashCode()
        return result
    }
}
