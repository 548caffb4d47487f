/*
 * Wraps one MAX interstitial for the InterInstance lifecycle. cacheImpl creates the MAX object on
 * first use, with this instance as its load, display and revenue listener, adds dynamic floor
 * extras when enabled, and starts a load. The MAX callbacks are forwarded to the base-class hooks
 * (load succeeded or failed, opened, closed, clicked, revenue paid). The ad from the latest
 * callback is kept in maxAd, which backs the ZMediationInfo getters. Floor changes take effect
 * only on the next cacheImpl call.
 */
package com.velsavan.ad.adapter.applovin.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class ApplovinMaxInterInstance extends InterInstance implements MaxAdListener, MaxAdRevenueListener, ZMediationInfo {

    /**
     * Null until createMaxInterstitialAd runs, and null again after releaseAd; volatile so other
     * threads see the latest reference.
     */
    private volatile MaxInterstitialAd interstitialAd;

    /**
     * Set by the load, display, hide and click callbacks and cleared on load failure; the revenue
     * callback does not touch it.
     */
    MaxAd maxAd;

    public ApplovinMaxInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    /**
     * Returns the existing object when there is one, so repeated cacheImpl calls reuse it;
     * listeners are attached before the field is assigned, so the stored object always has them.
     */
    public MaxInterstitialAd createMaxInterstitialAd() {
        if (interstitialAd == null) {
            MaxInterstitialAd newAd = new MaxInterstitialAd(adunit.id, AdManager.getInstance().getActivity());
            newAd.setListener(this);
            newAd.setRevenueListener(this);
            interstitialAd = newAd;
        }
        return interstitialAd;
    }

    @Override
    public boolean cacheImpl() {

        MaxInterstitialAd tempInterAd = createMaxInterstitialAd();

        if (tempInterAd == null) {
            onAdLoadFailed("MAX interstitial ad creation failed");
            return true;
        }

        // Extras are written only when dynamic floor is on and the adunit's extraParams pass the
        // support check; a null or negative floor writes null for the floor key, for example -1
        // gives null and 1.5 gives floorString(1.5).
        if (isDynamicFloorEnabled()) {
            boolean writeRetryAndFloor = ApplovinMaxDynamicFloorSupport.shouldApplyDynamicFloorExtras(adunit.extraParams);
            Float currentFloor = getDynamicFloor();
            if (writeRetryAndFloor) {
                tempInterAd.setExtraParameter("disable_auto_retries", "true");
                tempInterAd.setExtraParameter("jC7Fp", currentFloor == null || currentFloor < 0 ? null : ApplovinMaxDynamicFloorSupport.floorString(currentFloor));
            }
            // Logged whenever dynamic floor is enabled, even when the extras were skipped.
            LogTool.d("tortanix", "[MAX extras] interstitial id=%s backup=%s writeRetryAndFloor=%s floor=%s", adunit.id, isBackup, writeRetryAndFloor, currentFloor);
        }

        // Load the ad
        tempInterAd.loadAd();

        // The load result arrives later through onAdLoaded or onAdLoadFailed, not through this
        // return value.
        return true;
    }

    @Override
    public boolean isReady() {
        // All three must hold, so base-class readiness can veto a MAX ad that is loaded.
        return interstitialAd != null && interstitialAd.isReady() && super.isReady();
    }

    @Override
    public boolean showImpl() {

        // Assumes cacheImpl has already created interstitialAd; the slot from adShowInfo is passed
        // to MAX only when both are non-null.
        if (interstitialAd.isReady()) {
            if (adShowInfo != null && adShowInfo.slot != null) {
                interstitialAd.showAd(adShowInfo.slot);
            } else {
                interstitialAd.showAd();
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void releaseAd() {

        // Only drops the reference; the next cacheImpl builds a new MAX object bound to the
        // activity current at that time.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {

        LogTool.i("tortanix", "Max ad loaded: " + maxAd.toString());
        LogTool.i("tortanix", "Max ad waterfall: " + maxAd.getWaterfall());

        this.maxAd = maxAd;

        onAdLoadSucceed();

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {


        maxAd = null;

        // Routes into the same base-class failure hook that cacheImpl uses, with the unit id and
        // MAX error folded into the message.
        onAdLoadFailed(String.format("ApplovinMaxInterInstance load failed : %s %s", adUnitId, error));

    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        this.maxAd = maxAd;
        onAdOpened();
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        this.maxAd = maxAd;
        onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        this.maxAd = maxAd;
        onAdClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        this.maxAd = maxAd;
        onAdOpenFailed(maxError.getMessage());
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        onAdRevenuePaid(ad.getRevenue());
    }

    @Override
    public String getProvider() {
        return "max";
    }

    @Override
    public String getNetworkName() {
        return maxAd == null ? null : maxAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        return maxAd == null ? null : maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        return maxAd == null ? null : maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        return maxAd == null ? null : maxAd.getAdReviewCreativeId();
    }

    /**
     * The catch also covers a null maxAd or null format, giving null in either case.
     */
    @Override
    public String getAdFormat() {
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
        return maxAd == null ? 0 : maxAd.getRevenue();
    }

    @Override
    public boolean shouldRetry(String errMsg) {
        // When isBackup is false there is no retry, whatever the base class decides.
        return isBackup && super.shouldRetry(errMsg);                                 // 主sdk不retry
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        return this;
    }

    /**
     * MAX retry 间隔固定为 10 秒。
     */
    @Override
    public long getRetryDelay(int retryCount) {
        return 10_000L;
    }

    @Override
    public boolean supportsFloorPriceUpdate() {
        return true;
    }

    @Override
    public boolean isFloorPriceUpdateDeferred() {
        return true;
    }

    /**
     * Deliberately empty: cacheImpl reads getDynamicFloor again on each load, which is why
     * isFloorPriceUpdateDeferred returns true.
     */
    @Override
    public void updateFloorPrice(float price) {
        // floor extras 只在 cacheImpl 中写入。
    }
}
