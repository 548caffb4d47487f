package com.velsavan.ad.model.bo;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Base of the app open instances of every network.
 */
public abstract class AppOpenInstance extends AdInstance {

    public AppOpenInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "appOpen";
    }

    @Override
    public boolean isReady() {
        return isLoaded && !isExpired();
    }

    @Override
    public void checkAndCacheImpl() {
        // With no app open manager, nothing is queued.
        if (AdManager.getInstance().getAppOpenManager() != null) {
            AdManager.getInstance().getAppOpenManager().addToCacheQueue(this);
        }
    }
}
