/*
 * Carries one ad display: slot, custom parameters, show time and an optional price comparison
 * snapshot. The slot and show fields stay mutable, while the comparison reference is fixed at
 * construction.
 */
package com.velsavan.ad.model.bo;

/**
 * 一次实际展示事件的数据对象，携带展示信息和比较信息。
 */
public class AdShowInfo {
    public String slot;
    public String customParams;
    public long showTime;
    /**
     * Null when the three-argument constructor is used; toString then prints an empty compare id.
     */
    public final AdPriceComparisonInfo priceComparisonInfo;

    /**
     * Delegates with a null comparison snapshot.
     */
    public AdShowInfo(String slot, String customParams, long showTime) {
        this(slot, customParams, showTime, null);
    }

    @Override
    public String toString() {
        return "AdShowInfo{" +
                "slot='" + slot + '\'' +
                ", customParams='" + customParams + '\'' +
                ", showTime=" + showTime +
                ", priceCompareId='" + (priceComparisonInfo == null ? "" : priceComparisonInfo.getId()) + '\'' +
                ", identityHashCode=" + System.identityHashCode(this) +
                '}';
    }

    public AdShowInfo(String slot,
                      String customParams,
                      long showTime,
                      AdPriceComparisonInfo priceComparisonInfo) {
        this.slot = slot;
        this.customParams = customParams;
        this.showTime = showTime;
        this.priceComparisonInfo = priceComparisonInfo;
    }
}
