/*
 * Wraps one Chartboost Rewarded ad for a single ad unit and turns Chartboost callbacks into the
 * RVInstance lifecycle hooks: load success or failure, open or open failure, click, reward and
 * close. The Rewarded object is built once in the constructor from adunit.id and reused. cacheImpl
 * starts a load, isReady asks both the base state and the SDK's cached flag, and showImpl displays
 * the ad. Expiration, show-request and impression events are received but ignored.
 */
package com.velsavan.ad.adapter.chartboost.rewardedvideo;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ExpirationEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class ChartboostRVInstance extends RVInstance {
    /**
     * Assigned in the constructor and never reassigned in this class, so every cache and show call
     * goes to the same Chartboost ad object.
     */
    Rewarded rewarded;

    public ChartboostRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
        rewarded = new Rewarded(adunit.id, new RewardedCallback() {
            @Override
            public void onRewardEarned(RewardEvent rewardEvent) {
                onAdRewarded();
            }

            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                onAdClosed();
            }

            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                // A non-null CacheError means the load failed, and its toString() text becomes the
                // failure reason.
                if (cacheError != null) {
                    onAdLoadFailed(cacheError.toString());
                } else {
                    onAdLoadSucceed();
                }
            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                // Qualified with the outer class because the callback itself declares a method
                // named onAdClicked, which would otherwise shadow the RVInstance method during
                // name lookup.
                ChartboostRVInstance.this.onAdClicked();
            }

            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError) {
                // Show errors go to onAdOpenFailed, not to the load-failure hook, so a failed
                // display is reported apart from a failed fetch.
                if (showError != null) {
                    onAdOpenFailed(showError.toString());
                } else {
                    onAdOpened();
                }
            }

            @Override
            public void onAdExpired(ExpirationEvent expirationEvent) {

            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {

            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {

            }
        }, null);
    }

    @Override
    public void releaseAd() {

    }

    @Override
    public boolean cacheImpl() {
        // Starts the load and returns true at once; the real outcome arrives through onAdLoaded in
        // the callback.
        rewarded.cache();
        return true;
    }

    @Override
    public boolean isReady() {
        // Ready only when the base class agrees and the SDK reports a cached ad; both conditions
        // must hold.
        return super.isReady() && rewarded != null && rewarded.isCached();
    }

    @Override
    public boolean showImpl() {
        // The display result comes back through onAdShown, not through this return value, which is
        // always true.
        rewarded.show();
        return true;
    }
}
