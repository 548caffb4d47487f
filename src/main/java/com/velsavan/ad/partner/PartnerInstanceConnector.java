/*
 * Keeps a map from ad unit id to AdInstance and routes partner event callbacks, by id, to the
 * matching instance. Events for ids that are not registered are dropped silently. cache registers
 * an instance, removeAdInstance drops it, and show and isReady are left to subclasses. The map is
 * a plain HashMap with no synchronization.
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.model.bo.AdInstance;

import java.util.HashMap;

public abstract class PartnerInstanceConnector {

    protected HashMap<String, AdInstance> adInstanceMap = new HashMap<>();

    public void addAdInstance(AdInstance adInstance) {
        // The first instance for an id wins. A second instance with the same adunit id is ignored
        // until removeAdInstance clears the first.
        if (adInstance != null && !adInstanceMap.containsKey(adInstance.adunit.id)){
            adInstanceMap.put(adInstance.adunit.id, adInstance);
        }
    }

    public void removeAdInstance(String adunitId) {
        adInstanceMap.remove(adunitId);
    }

    public boolean containsAdInstance(String adunitId) {
        // A null id gives false, as does an id mapped to a null value.
        return adunitId != null && adInstanceMap.containsKey(adunitId) && adInstanceMap.get(adunitId) != null;
    }

    public void onAdClicked(String adunitId){
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdClicked();
        }
    }

    public void onAdClosed(String adunitId) {
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdClosed();
        }
    }

    public void onAdOpened(String adunitId) {
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdOpened();
        }
    }

    public void onAdRewarded(String adunitId){
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdRewarded();
        }
    }

    public void onAdOpenFailed(String adunitId, String errorCode){
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdOpenFailed(errorCode);
        }
    }

    public void onAdLoadSucceed(String adunitId){
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdLoadSucceed();
        }
    }

    public void onAdLoadFailed(String adunitId, String errorCode){
        if (containsAdInstance(adunitId)) {
            adInstanceMap.get(adunitId).onAdLoadFailed(errorCode);
        }
    }

    /**
     * Returns true for any non-null instance, even when its id was already taken and this instance
     * was not stored.
     */
    public boolean cache(AdInstance adInstance) {
        if (adInstance == null) {
            return false;
        }
        addAdInstance(adInstance);
        return true;
    }

    public abstract boolean show(AdInstance adInstance);
    public abstract boolean isReady(AdInstance adInstance);
}
