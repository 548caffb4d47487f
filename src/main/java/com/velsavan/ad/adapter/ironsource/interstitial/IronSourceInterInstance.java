/*
 * Bridges ironSource demand-only interstitials to the InterInstance base class. Each constructor
 * registers the instance in a static map under its adunit id and installs the one static router as
 * the SDK's interstitial listener. For each callback, the router looks up the instance by id and
 * forwards load, open, close, show failure and click events. Loading and showing are posted to the
 * UI thread by id. Readiness needs both the base state and the SDK's own check.
 */
package com.velsavan.ad.adapter.ironsource.interstitial;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interstitial on ironSource's demand-only API, where the adunit id is the ironSource instance id.
 * The SDK has one interstitial listener for all instances, so events are routed by instance id to
 * the adapter registered last for it.
 */
public class IronSourceInterInstance extends InterInstance {
    /**
     * A ConcurrentHashMap lets constructors and SDK callbacks use the map without extra locking. A
     * second instance with the same id replaces the first.
     */
    private static final Map<String, IronSourceInterInstance> instances = new ConcurrentHashMap<>();

    private static final ISDemandOnlyInterstitialListener router = new ISDemandOnlyInterstitialListener() {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            // An id with no registered instance gives null, and the event is dropped.
            IronSourceInterInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdLoadSucceed();
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
            IronSourceInterInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdLoadFailed(error.getErrorMessage());
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            IronSourceInterInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdOpened();
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            IronSourceInterInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdClosed();
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
            IronSourceInterInstance instance = instances.get(instanceId);
            // A show failure maps to the base class's open failure, not to a load failure.
            if (instance != null) instance.onAdOpenFailed(error.getErrorMessage());
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            IronSourceInterInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdClicked();
        }
    };

    public IronSourceInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
        instances.put(adunit.id, this);
        // The router is a single static object, so every constructor installs the same listener
        // again.
        IronSource.setISDemandOnlyInterstitialListener(router);
    }

    @Override
    public boolean cacheImpl() {
        // The outcome arrives through the shared listener.
        runOnUiThread(() -> IronSource.loadISDemandOnlyInterstitial(AdManager.getInstance().getActivity(), adunit.id));
        return true;
    }

    @Override
    public boolean isReady() {
        // Both checks must pass: a ready base state alone is not enough if the SDK has no
        // interstitial for this id.
        return super.isReady() && IronSource.isISDemandOnlyInterstitialReady(adunit.id);
    }

    @Override
    public boolean showImpl() {
        runOnUiThread(() -> IronSource.showISDemandOnlyInterstitial(adunit.id));
        // Returns true at once; a failed show comes back later through onInterstitialAdShowFailed.
        return true;
    }

    @Override
    public void releaseAd() {

    }
}
