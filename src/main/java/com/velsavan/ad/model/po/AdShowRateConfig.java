/*
 * Holds the show-rate cutoff settings of a group as nullable boxed values, so a key missing from
 * JSON stays null. The OrDefault getters turn null or non-positive values into a fallback.
 */
package com.velsavan.ad.model.po;

/**
 * 广告单元 show_rate 熔断配置。
 */
public class AdShowRateConfig {

    /** 是否启用 show_rate 熔断 */
    public Boolean enabled;

    /** 最低展示率阈值（小数，如 0.1 = 10%），低于此值触发熔断 */
    public Float minShowRate;

    /** 最低 adLoad 成功次数下限，成功次数低于此值不触发熔断 */
    public Integer minLoadSuccess;

    /** 滑动窗口大小（天） */
    public Integer ttlDays;

    /** 熔断恢复天数（天） */
    public Integer autoRecoverDays;

    public Integer getAutoRecoverDays() {
        return autoRecoverDays;
    }

    public int getAutoRecoverDaysOrDefault() {
        // Null, zero and negative values all give 0.
        return autoRecoverDays != null && autoRecoverDays > 0 ? autoRecoverDays : 0;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getMinLoadSuccess() {
        return minLoadSuccess;
    }

    /** 最小加载成功次数，未配置或非正数时默认 10 */
    public int getMinLoadSuccessOrDefault() {
        return minLoadSuccess != null && minLoadSuccess > 0 ? minLoadSuccess : 10;
    }

    public Float getMinShowRate() {
        return minShowRate;
    }

    public Integer getTtlDays() {
        return ttlDays;
    }

    public int getTtlDaysOrDefault() {
        return ttlDays != null && ttlDays > 0 ? ttlDays : 0;
    }

    /**
     * 是否生效熔断（需 enabled 为 true 且 minShowRate > 0）
     */
    public boolean isEffectivelyEnabled() {
        // Both fields count: enabled true with minShowRate 0.05 is on, while enabled true with
        // minShowRate null or 0 is off.
        return enabled != null && enabled && minShowRate != null && minShowRate > 0;
    }
}
