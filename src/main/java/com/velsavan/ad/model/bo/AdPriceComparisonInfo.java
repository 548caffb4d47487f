/*
 * Holds one price-comparison outcome at show time: partner, ad unit, result, baseline eCPM and
 * timestamp. A random id is generated on construction. Instances are built only through create and
 * are read-only afterwards.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.model.AdPriceComparing;

import java.util.UUID;

/**
 * Immutable snapshot of one ad-show-time price comparison event.
 * 记录一次展示时竞价比较事件的不可变数据对象。
 */
public final class AdPriceComparisonInfo {

    /**
     * Random per construction, so two snapshots with identical fields still have distinct ids;
     * AdShowInfo.toString prints this id.
     */
    private final String id;
    private final String partner;
    private final String adunit;
    private final AdPriceComparing.Result result;
    private final double baselineEcpm;
    private final long comparisonTime;

    private AdPriceComparisonInfo(String partner,
                                  String adunit,
                                  AdPriceComparing.Result result,
                                  double baselineEcpm,
                                  long comparisonTime) {
        this.id = UUID.randomUUID().toString();
        this.partner = partner;
        this.adunit = adunit;
        this.result = result;
        this.baselineEcpm = baselineEcpm;
        this.comparisonTime = comparisonTime;
    }

    /**
     * Forwards its arguments unchanged to the private constructor; no argument is checked, so null
     * partner, ad unit or result are stored as given.
     */
    public static AdPriceComparisonInfo create(String partner,
                                               String adunit,
                                               AdPriceComparing.Result result,
                                               double baselineEcpm,
                                               long comparisonTime) {
        return new AdPriceComparisonInfo(partner, adunit, result, baselineEcpm, comparisonTime);
    }

    public String getAdunit() {
        return adunit;
    }

    public double getBaselineEcpm() {
        return baselineEcpm;
    }

    public long getComparisonTime() {
        return comparisonTime;
    }

    public String getId() {
        return id;
    }

    public String getPartner() {
        return partner;
    }

    public AdPriceComparing.Result getResult() {
        return result;
    }

}
