/*
 * Describes one ad source in a group: partner and id, expected eCPM, floor-price settings,
 * priority and free-form extra parameters. The priority, floorLevel and multiplier fields, with
 * the ecpmMultipliers entry of extraParams, are what AdunitEcpmHelper reads and checks, and
 * getUniqueKey joins partner and id into one key.
 */
package com.velsavan.ad.model.po;

import com.google.gson.annotations.JsonAdapter;

import java.util.List;
import java.util.Map;

/**
 * Fields are public and filled by Gson, so defaults such as ignoreShowRateBlock true and priceStep
 * 1.0 hold only when the JSON leaves the key out.
 */
public class Adunit {
    /**
     * 广告渠道 ironsource/admob/interstital
     */
    public String partner;
    /**
     * adunit id
     */
    public String id;
    /**
     * 秘钥或第二个id
     * 有些渠道需要2个id，或者需要一个秘钥
     */
    public String secondaryId;

    /**
     * 预期ecpm
     */
    public double ecpm;

    /**
     * 当前品质/底价等级（用于区分同家广告源在不同底价段的统计与排序）
     */
    public int qualityLevel = 0;
    /**
     * 是否忽略 show_rate 熔断
     */
    public boolean ignoreShowRateBlock = true;
    /**
     * 广告是否是bidding
     */
    public boolean isBidding;

    /**
     * 是否可以获取SmartSegment参数
     * 只有可以获取smartSegment的渠道设置为true
     */
    public boolean isSmartSeg;

    /**
     * 广告持续时间（用于视频广告）
     */
    public int duration;

    /**
     * 广告播放达到该秒数后自动发放奖励（用于视频广告，单位：秒）
     */
    public int autoRewardAfterSeconds;

    /**
     * 底价等级
     */
    public String floorLevel = "";

    /**
     * 优先级
     */
    public int priority = 0;

    /**
     * 允许的最小底价
     */
    public float minFloor = 0f;

    /**
     * 允许的最大底价
     */
    public float maxFloor = 0f;

    /**
     * 底价调整步长（默认 1.0）
     */
    public float priceStep = 1.0f;

    /**
     * ECPM 基准系数
     */
    public float multiplier = 0f;

    /**
     * 扩展参数（如 ecpmMultipliers, initialEcpmByCountry）
     */
    @JsonAdapter(SafeMapTypeAdapter.class)
    public java.util.Map<String, Object> extraParams;

    /**
     * A null partner or id shows up as the text null; partner p with id 7 gives p_7.
     */
    public String getUniqueKey() {
        return partner + "_" + id;
    }

    @Override
    public String toString() {
        // extraParams is left out of this text.
        return "Adunit{" +
                "partner='" + partner + '\'' +
                ", id='" + id + '\'' +
                ", secondaryId='" + secondaryId + '\'' +
                ", ecpm=" + ecpm +
                ", isBidding=" + isBidding +
                ", isSmartSeg=" + isSmartSeg +
                ", qualityLevel=" + qualityLevel +
                ", duration=" + duration +
                ", autoRewardAfterSeconds=" + autoRewardAfterSeconds +
                ", ignoreShowRateBlock=" + ignoreShowRateBlock +
                ", floorLevel=" + floorLevel +
                ", priority=" + priority +
                ", minFloor=" + minFloor +
                ", maxFloor=" + maxFloor +
                ", priceStep=" + priceStep +
                ", multiplier=" + multiplier +
                '}';
    }
}
