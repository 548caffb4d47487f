/*
 * Rewarded-video instance. It tracks whether the reward has been given during the current show, so
 * onAdRewarded is passed on at most once per show. It can also grant the reward at close once
 * enough seconds have passed. Readiness needs a loaded, unexpired ad, and caching is handed to the
 * rewarded video manager's queue.
 */
package com.velsavan.ad.model.bo;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public abstract class RVInstance extends AdInstance {

    /**
     * Reset to false by show, so each show can grant one reward.
     */
    boolean isGivenReward = false;

    public RVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);

    }

    @Override
    public String getAdType() {
        return "rewardedVideo";
    }

    @Override
    public boolean isRewarded() {
        return isGivenReward;
    }

    @Override
    public void onAdClosed() {
        // The no-argument close is treated as a close that did not come from the app activity
        // going to the background.
        onAdClosed(false);
    }

    @Override
    public void onAdRewarded() {
        // Repeated reward events in the same show are ignored.
        if (isGivenReward) {
            return;
        }
        isGivenReward = true;

        super.onAdRewarded();
    }

    @Override
    public boolean isReady() {
        return isLoaded && !isExpired();
    }

    @Override
    public boolean show(String placement, String customData, Activity activity) {
        isGivenReward = false;
        return super.show(placement, customData, activity);
    }

    @Override
    public void onAdClosed(boolean fromAppActivityBackground) {
        // Auto-reward applies only with show info and a positive threshold, and needs strictly
        // more seconds than the threshold. With 30, a close at 31 seconds rewards and a close at
        // 30 does not. The reward is raised before the close is passed on.
        if (adShowInfo != null && adunit.autoRewardAfterSeconds > 0) {
            if (getSecondsToLastShow() > adunit.autoRewardAfterSeconds) {
                onAdRewarded();
            }
        }
        super.onAdClosed(fromAppActivityBackground);
    }

    @Override
    public void checkAndCacheImpl() {
        // When there is no rewarded video manager, nothing is queued.
        if (AdManager.getInstance().getRewardedVideoManager() != null) {
            AdManager.getInstance().getRewardedVideoManager().addToCacheQueue(this);
        }
    }

};
