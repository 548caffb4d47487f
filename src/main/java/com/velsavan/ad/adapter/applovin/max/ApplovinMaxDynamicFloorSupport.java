package com.velsavan.ad.adapter.applovin.max;

import java.util.Locale;
import java.util.Map;

/**
 * The MAX extras of the dynamic floor: an adunit takes them unless its extraParams set
 * "maxDynamicFloorExtras" to false; the floor is sent in USD with two decimals.
 */
public class ApplovinMaxDynamicFloorSupport {
    public static boolean shouldApplyDynamicFloorExtras(Map<String, Object> extraParams) {
        return extraParams == null || !Boolean.FALSE.equals(extraParams.get("maxDynamicFloorExtras"));
    }

    public static String floorString(float floor) {
        return String.format(Locale.US, "%.2f", floor);
    }
}
