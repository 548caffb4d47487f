/*
 * Adapts a MAX rewarded ad unit to the RVInstance lifecycle. cacheImpl gets a MaxRewardedAd, which
 * is created once and reused, with this object as both its event and revenue listener. It may set
 * dynamic-floor extras and then starts a load, and showImpl shows the ad once it is ready. Each
 * MAX callback stores the MaxAd it receives in maxAd and forwards to the matching base-class
 * event. The ZMediationInfo getters read that stored MaxAd, so they return null or 0 until a
 * callback has supplied one and after each cache call clears it.
 */
package com.velsavan.ad.adapter.applovin.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.LogTool;

public class ApplovinMaxRVInstance extends RVInstance implements MaxRewardedAdListener, MaxAdRevenueListener,ZMediationInfo{
    /**
     * Created lazily by createMaxRewardedAd and cleared by releaseAd, so the next cache after a
     * release fetches a fresh instance from MAX.
     */
    private volatile MaxRewardedAd rewardedAd;
    /**
     * Holds the last MaxAd delivered by any callback. It is reset at every cache and on load
     * failure, so the getters never report data left over from an earlier load.
     */
    private MaxAd maxAd;
    public ApplovinMaxRVInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }
    /**
     * Listeners are attached before the local instance is written to the volatile field, so no
     * reader of the field sees it without listeners. Both a new and a reused instance clear maxAd.
     */
    public MaxRewardedAd createMaxRewardedAd(){
        if (rewardedAd == null) {
            MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adunit.id, AdManager.getInstance().getActivity());
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
            this.rewardedAd = rewardedAd;
        }
        this.maxAd = null;
        return rewardedAd;
    }
    @Override
    public boolean cacheImpl() {
        MaxRewardedAd rewardedAd = createMaxRewardedAd();
        // Guards the creation result. Failure is reported through the base load-failed path, and
        // true is still returned, as on a started load.
        if (rewardedAd == null) {
            onAdLoadFailed("MAX rewarded ad creation failed");
            return true;
        }
        // Floor extras are written only when dynamic floor is on and the unit's extraParams allow
        // it. A null or negative floor sends null under the floor key instead of a formatted
        // value.
        if (isDynamicFloorEnabled()) {
            boolean allowAuxiliary = ApplovinMaxDynamicFloorSupport.shouldApplyDynamicFloorExtras(adunit.extraParams);
            Float floor = getDynamicFloor();
            if (allowAuxiliary) {
                rewardedAd.setExtraParameter("disable_auto_retries", "true");
                rewardedAd.setExtraParameter("jC7Fp",
                        floor != null && !(floor < 0f) ? ApplovinMaxDynamicFloorSupport.floorString(floor) : null);
            }
            LogTool.d("tortanix", "[MAX extras] rewarded id=%s backup=%s writeRetryAndFloor=%s floor=%s",
                    adunit.id, isBackup, allowAuxiliary, floor);
        }
        // Returning true only means the load was started. The outcome arrives later through
        // onAdLoaded or onAdLoadFailed.
        rewardedAd.loadAd();
        return true;
    }

    @Override
    public boolean showImpl() {
        // Shows only a ready ad and passes the slot as placement when adShowInfo has one.
        // Otherwise it returns false so the caller knows nothing was shown.
        if (this.rewardedAd != null && this.rewardedAd.isReady()) {
            if(adShowInfo != null && adShowInfo.slot != null) {
                this.rewardedAd.showAd(adShowInfo.slot);
            }else {
                this.rewardedAd.showAd();
            }
            return true;
        }
        return false;
    }

    @Override
    public long getRetryDelay(int retryCount) {
        // Fixed 10000 ms delay whatever retryCount is.
        return 10000;
    }

    @Override
    public void releaseAd() {
        if (this.rewardedAd != null) {
            this.rewardedAd = null;
        }
    }

    @Override
    public boolean supportsFloorPriceUpdate() {
        return true;
    }

    @Override
    public void updateFloorPrice(float floorPrice) {
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        LogTool.d("tortanix", "max ad onUserRewarded network:%s id:%s.", ad.getNetworkName(), ad.getAdUnitId());
        this.maxAd = ad;
        onAdRewarded();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        this.maxAd = ad;
        onAdLoadSucceed();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Cleared before reporting so the getters do not describe a failed load.
        this.maxAd = null;
        onAdLoadFailed(String.format("ApplovinMaxRVInstance load failed: %s %s", adUnitId, error));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        LogTool.d("tortanix", "max ad onAdDisplayed network:%s id:%s.", ad.getNetworkName(), ad.getAdUnitId());
        this.maxAd = ad;
        onAdOpened();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        LogTool.d("tortanix", "max ad onAdHidden network:%s id:%s.", ad.getNetworkName(), ad.getAdUnitId());
        this.maxAd = ad;
        onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        LogTool.d("tortanix", "max ad onAdClicked network:%s id:%s.", ad.getNetworkName(), ad.getAdUnitId());
        this.maxAd = ad;
        onAdClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        LogTool.d("tortanix", "max ad onAdDisplayFailed network:%s id:%s. error: %s", ad.getNetworkName(), ad.getAdUnitId(), error);
        this.maxAd = ad;
        onAdOpenFailed(error.getMessage());
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        LogTool.d("tortanix", "onAdRevenuePaid: " + ad.getRevenue());
        this.maxAd = ad;
        onAdRevenuePaid(ad.getRevenue());
    }

    @Override
    public String getProvider() {
        return "max";
    }

    @Override
    public String getNetworkName() {
        return maxAd != null ? maxAd.getNetworkName() : null;
    }

    @Override
    public String getNetworkPlacementId() {
        if (maxAd == null) return null;
        return maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        if (maxAd == null) return null;
        return maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        if (maxAd == null) return null;
        return maxAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        // A null maxAd or a null format throws here, and the catch turns that into null.
        try {
            return maxAd.getFormat().getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getWaterfallName() {
        try {
            return maxAd.getWaterfall().getName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public double getRevenue() {
        // Reports 0 when no ad has been delivered yet.
        if (maxAd == null) return 0;
        return maxAd.getRevenue();
    }

    @Override
    public boolean shouldRetry(String error) {
        // Only backup instances retry, and only when the base rules also allow it. Non-backup
        // instances always return false.
        return isBackup && super.shouldRetry(error);
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        return this;
    }

    @Override
    public boolean isFloorPriceUpdateDeferred() {
        return true;
    }

}
