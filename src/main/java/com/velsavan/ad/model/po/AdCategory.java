package com.velsavan.ad.model.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson model of one ad type's section (interstitial, rewardedVideo, appOpen) of the ad config.
 */
public class AdCategory {
    public List<AdPlacement> placements = new ArrayList<>();
    /**
     * 新用户保护配置
     */
    public List<NewUserProtection> newUserProtectionList;
    /**
     * 新用户保护：展示次数达到前受保护（由 newUserProtectionList 中 protType 0 填入）
     */
    public int newuserImpressionCount;
    /**
     * 新用户保护：首次达到次数后的天数内受保护（protType 1）
     */
    public int newuserImpressionDay;
    /**
     * "newuserImpressionCount" / "newuserImpressionDay" -> 对应的 targeting keyword
     */
    public Map<String, String> keywordsMap = new HashMap<>();
}
