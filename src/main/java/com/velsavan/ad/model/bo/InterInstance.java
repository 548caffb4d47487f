/*
 * Gives each network's interstitial instance its ad type and readiness rule, and routes caching
 * through the interstitial manager's cache queue instead of loading at once.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Base of the interstitial instances of every network.
 */
public abstract class InterInstance extends AdInstance {

    public InterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "interstitial";
    }

    @Override
    public boolean isReady() {
        // A finished load is not enough: an expired ad reports not ready, so it is not offered for
        // showing.
        return isLoaded && !isExpired();
    }

    @Override
    public void checkAndCacheImpl() {
        // With no interstitial manager, nothing is queued.
        if (AdManager.getInstance().getInterstitialManager() != null) {
            AdManager.getInstance().getInterstitialManager().addToCacheQueue(this);
        }
    }
}
