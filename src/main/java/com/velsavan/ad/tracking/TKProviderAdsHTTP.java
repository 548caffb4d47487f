package com.velsavan.ad.tracking;

import android.content.Context;

import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.http.TKProviderHTTP;

/**
 * The ad module's HTTP tracking provider ("adsHTTP"): the events of AdTracker go through its
 * package queue to the tracking server.
 */
public class TKProviderAdsHTTP extends TKProviderHTTP {

    @Override
    public String getProviderName() {
        return "adsHTTP";
    }

    /**
     * Unless the tracking config gives its URLs, it posts to the SDK's BI server, as the built-in
     * sdkHTTP provider does.
     */
    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        if (model != null && model.prodUrl == null && model.betaUrl == null) {
            model.prodUrl = ServerInfo.Servers.getServerInfo(true, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();
            model.betaUrl = ServerInfo.Servers.getServerInfo(false, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();
        }
        return super.initWithModel(context, model);
    }
}
