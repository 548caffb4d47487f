/*
 * Bridges ironSource demand-only rewarded videos to the RVInstance base class. Each constructor
 * stores the instance in a static map keyed by its adunit id and sets the one static router as the
 * SDK's rewarded video listener. The router finds the instance for each callback's id and forwards
 * load, open, close, show failure, click and reward events. Loads and shows are posted to the UI
 * thread with the id. isReady combines the base state with the SDK's availability check.
 */
package com.velsavan.ad.adapter.ironsource.rewardedvideo;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewarded video on ironSource's demand-only API, where the adunit id is the ironSource instance id.
 * The SDK has one rewarded video listener for all instances, so events are routed by instance id to
 * the adapter registered last for it.
 */
public class IronSourceRVInstance extends RVInstance {
    /**
     * Shared by all instances of this class. A ConcurrentHashMap allows access from constructors
     * and SDK callbacks without extra locking, and a repeated id overwrites the earlier entry.
     */
    private static final Map<String, IronSourceRVInstance> instances = new ConcurrentHashMap<>();

    private static final ISDemandOnlyRewardedVideoListener router = new ISDemandOnlyRewardedVideoListener() {
        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            // An unknown instance id returns null, so the callback is ignored.
            IronSourceRVInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdLoadSucceed();
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
            IronSourceRVInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdLoadFailed(error.getErrorMessage());
        }

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            IronSourceRVInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdOpened();
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            IronSourceRVInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdClosed();
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
            IronSourceRVInstance instance = instances.get(instanceId);
            // Show failures are reported as open failures on the base class.
            if (instance != null) instance.onAdOpenFailed(error.getErrorMessage());
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            IronSourceRVInstance instance = instances.get(instanceId);
            if (instance != null) instance.onAdClicked();
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            IronSourceRVInstance instance = instances.get(instanceId);
            // The reward arrives as its own SDK callback, separate from the close.
            if (instance != null) instance.onAdRewarded();
        }
    };

    public IronSourceRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
        instances.put(adunit.id, this);
        // Every constructor sets the same static router, so repeated calls leave one listener
        // serving all ids.
        IronSource.setISDemandOnlyRewardedVideoListener(router);
    }

    @Override
    public boolean cacheImpl() {
        // The outcome arrives through the shared listener.
        runOnUiThread(() -> IronSource.loadISDemandOnlyRewardedVideo(AdManager.getInstance().getActivity(), adunit.id));
        return true;
    }

    @Override
    public boolean isReady() {
        // Requires the SDK to report a video available for this id, in addition to the base
        // class's ready state.
        return super.isReady() && IronSource.isISDemandOnlyRewardedVideoAvailable(adunit.id);
    }

    @Override
    public boolean showImpl() {
        runOnUiThread(() -> IronSource.showISDemandOnlyRewardedVideo(adunit.id));
        // True means only that the show was posted; a failure comes back through
        // onRewardedVideoAdShowFailed.
        return true;
    }

    @Override
    public void releaseAd() {

    }
}
