// Stand-in for the TradPlus SDK's segment parameters: keeps the custom map.
package com.tradplus.ads.base.util;

import java.util.HashMap;
import java.util.Map;

public class SegmentUtils {
    private static Map<String, String> customMap = new HashMap<>();

    private SegmentUtils() {}

    public static synchronized void initCustomMap(Map<String, String> map) {
        customMap = new HashMap<>(map);
    }
}
