package com.velsavan.ad.tracking;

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
}
