/*
 * Holds one ad placement's settings as read from JSON: a slot name, an alternate, named ad unit
 * groups and cache limits. fromJSON parses with Gson and then settles every group's type, so code
 * reading groups after fromJSON sees a resolved groupType. toJSON writes the fields back out with
 * Gson.
 */
package com.velsavan.ad.model.po;

import com.google.gson.Gson;
import com.velsavan.ad.common.AdConstant;

import java.util.Map;

/**
 * 广告位置
 */
public class AdPlacement {
    /**
     * 广告位标记
     */
    public String slot;
    /**
     * 备用
     */
    public String alternate;

    // 系统预设广告与自定义广告位的组合
    /**
     * 广告组
     */
    public Map<String, AdunitGroup> adunitGroup;
    /**
     * 全局配置，为了减少配置难度，最小配置一个缓存就够了
     * 所有自定义广告位都不一定需要单独配置
     * 最小缓存数量
     */
    public int minCacheCount = 1;
    /**
     * 最大缓存数量
     */
    public int maxCacheCount;
    /**
     * 是否禁用default广告作为备用广告
     */
    public boolean disableDefaultAsAlternate;

    /**
     * JSON转对象
     * @param adPlacementJson json
     * @return AdPlacement
     */
    public static AdPlacement fromJSON(String adPlacementJson) {
        // Gson builds the object through the implicit no-arg constructor, so minCacheCount keeps
        // its default of 1 when the JSON leaves it out; null or empty input gives null.
        AdPlacement adPlacement = new Gson().fromJson(adPlacementJson, AdPlacement.class);
        if (adPlacement != null) {
            adPlacement.normalizeAdunitGroups();
        }
        return adPlacement;
    }

    /**
     * 兼容远端旧数据：未显式声明 groupType 时补齐默认值。
     */
    public void normalizeAdunitGroups() {
        // A missing map and null group values are skipped, so JSON with no groups, or with a key
        // mapped to null, still parses.
        if (adunitGroup == null) return;
        for (AdunitGroup group : adunitGroup.values()) {
            if (group != null) {
                group.normalizeGroupType();
            }
        }
    }

    /**
     * 对象转JSON
     * @return json
     */
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        // isDefault is worked out from slot here, not stored.
        return "AdPlacement{" +
                "slot='" + slot + '\'' +
                ", alternate='" + alternate + '\'' +
                ", isDefault='" + AdConstant.AD_PLACEMENT_SLOT_DEFAULT.equals(slot) + '\'' +
                ", minCacheCount='" + minCacheCount + '\'' +
                ", maxCacheCount='" + maxCacheCount + '\'' +
                ", adunitGroupMap=" + adunitGroup +
                "', disableDefaultAsAlternate=" + disableDefaultAsAlternate +
                '}';
    }

}
