package com.velsavan.tracking.manager.internal;

import com.velsavan.core.ZenApp;

public class TKNetworkUtils {
    /**
     * Base address of the tracking API (user profile, user act events, LTV statistics), on the SDK
     * agent server of the current environment; ends with "/".
     */
    public static String getBaseUrl() {
        return ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl() + "/api3/";
    }
}
