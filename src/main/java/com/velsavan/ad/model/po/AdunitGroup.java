/*
 * Holds one group of ad units with its load timeout, caching mode, show-rate settings and dynamic
 * floor settings. normalizeGroupType settles groupType from its stored text or, when that is
 * blank, from the older isBiddingGroup flag, and the two type checks run it before reading, so
 * they always see a settled value.
 */
package com.velsavan.ad.model.po;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 广告组
 */
public class AdunitGroup {
    public static final String GROUP_TYPE_WATERFALL = "waterfall";
    public static final String GROUP_TYPE_BIDDING = "bidding";
    public static final String GROUP_TYPE_UNIFIED_S2S = "unifiedS2S";

    /**
     * 广告组组名（用于日志区分）
     */
    public String name;

    /**
     * Adunit源
     */
    public List<Adunit> adunits;
    /**
     * 广告组类型：waterfall / bidding / unifiedS2S
     */
    public String groupType;
    /**
     * 向后兼容字段，仅用于读取旧配置时映射 groupType。
     */
    public boolean isBiddingGroup;
    /**
     * adunit的加载超时时间，单位：秒
     */
    public float adLoadTimeOutSec;

    /**
     * 是否启用顺序缓存。
     * true：按 adunits 优先级链顺序处理，一个 adunit 达到目标缓存数后再覆盖下一个。
     */
    public boolean isSequentialCache;


    public AdShowRateConfig showRateConfig;

    /**
     * 动态底价配置
     */
    public DynamicFloorConfig dynamicFloorConfig;

    /**
     * Builds a one-unit group with a random id and sequential caching; groupType stays null, so
     * later normalization makes it waterfall. The unit list has a fixed size.
     */
    public static AdunitGroup createDebugGroup(String name) {
        AdunitGroup adunitGroup = new AdunitGroup();
        adunitGroup.name = name;
        Adunit adunit = new Adunit();
        adunit.partner = "zendebug";
        adunit.id = UUID.randomUUID().toString();
        adunit.ecpm = 100;
        adunit.autoRewardAfterSeconds = 15; // 调试广告默认也是15秒
        adunitGroup.adunits = Arrays.asList(adunit);
        adunitGroup.isSequentialCache = true;
        return adunitGroup;
    }

    /**
     * Text is trimmed and lowercased before matching, so " UnifiedS2S " gives unifiedS2S; other
     * non-blank text such as auction falls back to waterfall, and isBiddingGroup is read only for
     * null or blank text.
     */
    private static String normalizeGroupTypeValue(String rawGroupType, boolean isBiddingGroup) {
        if (rawGroupType != null && !rawGroupType.trim().isEmpty()) {
            String normalized = rawGroupType.trim().toLowerCase(Locale.US);
            if (GROUP_TYPE_WATERFALL.equals(normalized)) {
                return GROUP_TYPE_WATERFALL;
            }
            if (GROUP_TYPE_BIDDING.equals(normalized)) {
                return GROUP_TYPE_BIDDING;
            }
            if ("unifieds2s".equals(normalized)) {
                return GROUP_TYPE_UNIFIED_S2S;
            }
            return GROUP_TYPE_WATERFALL;
        }
        return isBiddingGroup ? GROUP_TYPE_BIDDING : GROUP_TYPE_WATERFALL;
    }

    /**
     * 判断当前组底价策略是否为 ECPM 多系数
     */
    public boolean isEcpmMultiplierStrategy() {
        return dynamicFloorConfig != null
                && dynamicFloorConfig.enabled
                && "ecpmMultiplier".equals(dynamicFloorConfig.getEffectiveFloorStrategy());
    }

    /**
     * Writes the normalized groupType and flag back as a side effect.
     */
    public boolean isEffectiveBiddingGroup() {
        normalizeGroupType();
        return GROUP_TYPE_BIDDING.equals(groupType);
    }

    public boolean isUnifiedS2SGroup() {
        normalizeGroupType();
        return GROUP_TYPE_UNIFIED_S2S.equals(groupType);
    }

    /**
     * 远端只需要 groupType，isBiddingGroup 仅作为历史字段读取兼容。
     */
    public void normalizeGroupType() {
        groupType = normalizeGroupTypeValue(groupType, isBiddingGroup);
        // Taken from the result so flag and groupType agree; a second call changes nothing.
        isBiddingGroup = GROUP_TYPE_BIDDING.equals(groupType);
    }

}
