package com.velsavan.tracking.manager;

import com.velsavan.tracking.model.po.TKEvent;

/**
 * The SDK's own events (SDKTracker, deep links, offer wall) go to the SDK's HTTP provider.
 */
public class TKInternalManager {
    public static void trackSDKEventWithSdkHttp(TKEvent event) {
        TKManager.getInstance().trackEventByProvider(TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP, event);
    }
}
