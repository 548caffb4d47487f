/*
 * Holds a group's dynamic floor-price settings: fill-rate thresholds, check interval, statistics
 * window and an optional eCPM multiplier block. getEffectiveFloorStrategy picks the strategy name
 * that both AdunitGroup.isEcpmMultiplierStrategy and validate test, and validate writes one
 * message for the first problem it finds.
 */
package com.velsavan.ad.model.po;

/**
 * 动态底价配置
 */
public class DynamicFloorConfig {
    /**
     * 是否启用动态底价（关闭后使用静态 floorLevel）
     */
    public boolean enabled = false;
    /**
     * 检查间隔（每 X 条广告检查一次）
     */
    public int checkInterval = 10; // 每10条广告计算一次填充率
    /**
     * 提高等级阈值：填充率 > 此值时降低底价门槛允许更多广告（拉大 ecpmThreshold，放宽 floorLevel，愿意播）
     */
    public float increaseThreshold = 0.5f; // 填充率 > 50% 时提高等级（EC段调整）
    /**
     * 降低等级阈值：填充率 < 此值时提高底价门槛降低播放（缩小 ecpmThreshold，收紧 floorLevel，模型不愿播）
     */
    public float decreaseThreshold = 0.2f; // 填充率 < 20% 时降低等级（EC段调整）
    /**
     * 升级阈值：填充率 > 此值且 ipInfo.level 有更优值时，自动升级到更高等级
     * 填充率在 upgradeThreshold ~ decreaseThreshold 之间不动，避免震荡
     */
    public float upgradeThreshold = 0.7f;
    /**
     * 降级阈值：填充率 < 此值且 ipInfo.level 有更差值时，才降级到更低等级
     */
    public float downgradeThreshold = 0.1f;
    /**
     * 填充率统计窗口大小（最多统计最近 X 条广告）
     */
    public int maxStatisticsWindow = 100; // 最多统计最近100条广告
    /**
     * ECPM 多系数动态底价配置（可选）
     */
    public EcpmMultiplierConfig ecpmMultiplierConfig;
    /**
     * 动态底价策略（fillRate / ecpmMultiplier）
     * 默认由是否存在 ecpmMultiplierConfig 推导
     */
    public String floorStrategy = null;

    // ==================== Getters ====================

    public int getCheckInterval() {
        return checkInterval;
    }

    public float getDecreaseThreshold() {
        return decreaseThreshold;
    }

    public float getDowngradeThreshold() {
        return downgradeThreshold;
    }

    public EcpmMultiplierConfig getEcpmMultiplierConfig() {
        return ecpmMultiplierConfig;
    }

    /**
     * An explicit floorStrategy is returned as written, even an unknown value; otherwise a present
     * ecpmMultiplierConfig selects ecpmMultiplier and its absence selects fillRate.
     */
    public String getEffectiveFloorStrategy() {
        if (floorStrategy != null && !floorStrategy.isEmpty()) {
            return floorStrategy;
        }
        // 默认行为：如果配置了 ECPM 多系数则用 ecpmMultiplier，否则 fillRate
        if (ecpmMultiplierConfig != null) {
            return "ecpmMultiplier";
        }
        return "fillRate";
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getFloorStrategy() {
        return floorStrategy;
    }

    public float getIncreaseThreshold() {
        return increaseThreshold;
    }

    public int getMaxStatisticsWindow() {
        return maxStatisticsWindow;
    }

    public float getUpgradeThreshold() {
        return upgradeThreshold;
    }

    public boolean validate(StringBuilder errorMsg) {
        // checkInterval must be at least 1, so 0 and negatives are rejected.
        if (checkInterval < 1) {
            if (errorMsg != null) {
                errorMsg.append("checkInterval 必须 >= 1，当前值: ").append(checkInterval);
            }
            return false;
        }
        // The null check can fail only when floorStrategy is set to ecpmMultiplier explicitly,
        // since the implied strategy needs the config to exist; otherwise the nested config's own
        // validate decides and writes its own message.
        if ("ecpmMultiplier".equals(getEffectiveFloorStrategy())) {
            if (ecpmMultiplierConfig == null) {
                if (errorMsg != null) {
                    errorMsg.append("floorStrategy 为 ecpmMultiplier 时，ecpmMultiplierConfig 不能为空");
                }
                return false;
            }
            if (!ecpmMultiplierConfig.validate(errorMsg)) {
                return false;
            }
        }
        // A fillRate or unknown strategy passes once checkInterval is valid.
        return true;
    }
}
