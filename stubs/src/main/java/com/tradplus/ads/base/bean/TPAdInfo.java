// Stand-in for the TradPlus SDK's ad info: the stand-in fills each load itself, at the unit's price
// (see adstandin.AdFill) as ecpm in USD per thousand impressions; the last loaded info of each
// placement is kept (TradPlusSdk.getTPAdInfo).
package com.tradplus.ads.base.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import adstandin.AdFill;

public class TPAdInfo {
    private static final Map<String, TPAdInfo> lastLoaded = new HashMap<>();

    public String adSourceName = "TradPlus Exchange";
    public String adSourcePlacementId;
    public String requestId = UUID.randomUUID().toString();
    public String impressionId;
    public String format;
    public int waterfallIndex;
    public String ecpm;
    public String currencyName = "coin";
    public int amount = 1;

    /** The info of an ad just loaded for this placement, which becomes its last loaded one. */
    public static synchronized TPAdInfo loaded(String placementId, String format) {
        TPAdInfo info = new TPAdInfo();
        info.adSourcePlacementId = placementId;
        info.format = format;
        info.ecpm = String.valueOf(AdFill.revenueFor(placementId) * 1000);
        lastLoaded.put(placementId, info);
        return info;
    }

    public static synchronized TPAdInfo lastLoaded(String placementId) {
        return lastLoaded.get(placementId);
    }

    @Override
    public String toString() {
        return "TPAdInfo{adSourceName=" + adSourceName + ", format=" + format + ", ecpm=" + ecpm + "}";
    }
}
