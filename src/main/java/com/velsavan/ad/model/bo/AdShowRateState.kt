/*
 * Tracks, for one ad unit, successful loads and shows, derives a show rate, and carries a blocked
 * flag with its time. recordLoadSuccess, recordShow and revertShow move the counters, while
 * markBlocked and unBlocked toggle the flag. recover and clear both zero the counters and unblock,
 * and restoreCounters reloads persisted values. Counter setters are internal to the module.
 */
package com.velsavan.ad.model.bo

/**
 * 广告展示率统计信息
 *
 * 一个 bean 对应一个 adunitId
 */
data class AdShowRateState(
    val adunitId: String,
) {
    /** 展示次数 */
    var showCount: Int = 0
        internal set

    /** 拉取成功次数 */
    var loadSuccessCount: Int = 0
        internal set

    /** 是否已被停用 */
    var isBlocked: Boolean = false

    /** 最后更新时间 */
    var lastUpdatedTime: Long = System.currentTimeMillis()

    /** 停用时间 */
    var blockedTime: Long = 0

    /**
     * 当前展示率 = showCount / loadSuccessCount
     */
    val showRate: Float
        get() = if (loadSuccessCount > 0) {
            // 3 shows over 4 loads gives 0.75.
            showCount.toFloat() / loadSuccessCount
        } else {
            // With no successful loads the rate is 0 rather than a division by zero.
            0f
        }

    /**
     * 记录拉取成功
     */
    fun recordLoadSuccess() {
        loadSuccessCount++
        lastUpdatedTime = System.currentTimeMillis()
    }

    /**
     * 记录展示成功
     */
    fun recordShow() {
        showCount++
        lastUpdatedTime = System.currentTimeMillis()
    }

    /**
     * 回退一次展示计数
     */
    fun revertShow() {
        // At zero the call does nothing, not even touching lastUpdatedTime.
        if (showCount > 0) {
            showCount--
            lastUpdatedTime = System.currentTimeMillis()
        }
    }

    /**
     * 标记为已停用
     */
    fun markBlocked() {
        // Repeat calls keep the first blockedTime.
        if (!isBlocked) {
            isBlocked = true
            blockedTime = System.currentTimeMillis()
            lastUpdatedTime = System.currentTimeMillis()
        }
    }

    /**
     * 解除停用
     */
    fun unBlocked() {
        // Both counters are kept; only the flag and blockedTime are cleared.
        isBlocked = false
        blockedTime = 0
        lastUpdatedTime = System.currentTimeMillis()
    }

    /**
     * 软重置：恢复状态并清零计数器。
     */
    fun recover() {
        // Sets the same fields to the same values as clear.
        isBlocked = false
        showCount = 0
        loadSuccessCount = 0
        blockedTime = 0
        lastUpdatedTime = System.currentTimeMillis()
    }

    /**
     * 全量重置。
     */
    fun clear() {
        showCount = 0
        loadSuccessCount = 0
        isBlocked = false
        blockedTime = 0
        lastUpdatedTime = System.currentTimeMillis()
    }

    /**
     * 恢复计数器。
     */
    fun restoreCounters(
        showCount: Int,
        loadSuccessCount: Int,
        isBlocked: Boolean,
        lastUpdatedTime: Long,
        blockedTime: Long
    ) {
        // Values are taken as given, without checking that they are consistent with one another.
        this.showCount = showCount
        this.loadSuccessCount = loadSuccessCount
        this.isBlocked = isBlocked
        this.lastUpdatedTime = lastUpdatedTime
        this.blockedTime = blockedTime
    }

    override fun toString(): String {
        return "AdShowRateState(adunitId='$adunitId', showCount=$showCount, " +
                "loadSuccessCount=$loadSuccessCount, showRate=${String.format("%.2f%%", showRate * 100)}, " +
                "isBlocked=$isBlocked)"
    }

    /**
     * Only adunitId counts, so states with different counters for the same unit are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdShowRateState) return false
        return adunitId == other.adunitId
    }

    override fun hashCode(): Int {
        return adunitId.hashCode()
    }
}
