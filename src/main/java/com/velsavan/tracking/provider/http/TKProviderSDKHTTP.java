package com.velsavan.tracking.provider.http;

import com.velsavan.tracking.manager.TKManager;

/**
 * The SDK's own HTTP provider ("sdkHTTP"): posts to the SDK's BI server, whose addresses
 * TKManager puts in its model.
 */
public class TKProviderSDKHTTP extends TKProviderHTTP {
    @Override
    public String getProviderName() {
        return TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP;
    }
}
