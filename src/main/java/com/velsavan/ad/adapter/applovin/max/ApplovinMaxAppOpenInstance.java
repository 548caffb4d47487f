/*
 * Wraps an AppLovin MAX app-open ad for one ad unit and passes its callbacks on to the
 * AppOpenInstance base. The instance registers itself as both the load/display listener and the
 * revenue listener, and every callback that carries a MaxAd stores it in maxAd, which backs the
 * ZMediationInfo getters. The MaxAppOpenAd is created lazily by cacheImpl and destroyed by
 * releaseAd, after which the next cacheImpl builds a new one. Floor prices are not pushed on
 * update; cacheImpl reads the current dynamic floor at load time.
 */
package com.velsavan.ad.adapter.applovin.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AppOpenInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class ApplovinMaxAppOpenInstance extends AppOpenInstance implements MaxAdListener, MaxAdRevenueListener, ZMediationInfo {

    /**
     * Volatile; cacheImpl and releaseAd copy it into a local so the object they check is the one
     * they use.
     */
    private volatile MaxAppOpenAd appOpenAd;
    /**
     * Last ad reported by any callback; cleared only on load failure, so it can outlive a shown
     * ad.
     */
    MaxAd maxAd;

    public ApplovinMaxAppOpenInstance(Adunit adunit, AdInstanceListener instanceListener, AdunitGroup adunitGroup) {
        super(adunit, instanceListener, adunitGroup);
    }

    public void createMaxAppOpenAd() {
        // Creates at most one ad object until releaseAd nulls the field.
        if (appOpenAd == null) {
            MaxAppOpenAd newAd = new MaxAppOpenAd(adunit.id, AdManager.getInstance().getActivity());
            newAd.setListener(this);
            newAd.setRevenueListener(this);
            appOpenAd = newAd;
        }
    }


    @Override
    public boolean cacheImpl() {
        createMaxAppOpenAd();

        // Re-read after creation; if the field is empty the load is reported as failed while the
        // method still returns true.
        MaxAppOpenAd ad = appOpenAd;
        if (ad == null) {
            onAdLoadFailed("MAX app open ad creation failed");
            return true;
        }

        // Dynamic floor extras: disable auto retries and pass the current floor
        if (isDynamicFloorEnabled()) {
            boolean writeFloor = ApplovinMaxDynamicFloorSupport.shouldApplyDynamicFloorExtras(adunit.extraParams);
            Float floor = getDynamicFloor();
            // Extras are set only when the ad unit's extra params allow it; a null or negative
            // floor writes null for the floor key.
            if (writeFloor) {
                ad.setExtraParameter("disable_auto_retries", "true");
                ad.setExtraParameter("jC7Fp",
                        floor == null || floor < 0 ? null : ApplovinMaxDynamicFloorSupport.floorString(floor));
            }
            // Logged whenever dynamic floor is enabled, even if no extras were written.
            LogTool.d("tortanix", "[MAX extras] appOpen id=%s backup=%s writeRetryAndFloor=%s floor=%s",
                    adunit.id, isBackup, writeFloor, floor);
        }

        ad.loadAd();

        return true;
    }

    @Override
    public boolean isReady() {
        // All three must hold: an ad object exists, the SDK reports it ready, and the base's own
        // checks pass.
        return appOpenAd != null && appOpenAd.isReady() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        if (appOpenAd.isReady()) {
            if (adShowInfo != null && adShowInfo.slot != null) {
                // The show slot, when present, is passed to MAX as the placement.
                appOpenAd.showAd(adShowInfo.slot);
            } else {
                appOpenAd.showAd();
            }
            return true;
        }
        return false;
    }

    @Override
    public void releaseAd() {
        MaxAppOpenAd ad = appOpenAd;
        if (ad != null) {
            appOpenAd = null;
            // Listeners are detached before destroy so late callbacks don't reach this released
            // instance.
            ad.setListener(null);
            ad.setRevenueListener(null);
            ad.destroy();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        LogTool.i("tortanix", "Max ad loaded: " + ad.toString());
        this.maxAd = ad;
        onAdLoadSucceed();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        maxAd = null;
        onAdLoadFailed(String.format("ApplovinMaxAppOpenInstance load failed : %s %s", adUnitId, error));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        this.maxAd = ad;
        onAdOpened();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        this.maxAd = ad;
        onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        this.maxAd = ad;
        onAdClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        this.maxAd = ad;
        onAdOpenFailed(error.getMessage());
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
        if (maxAd == null) return null;
        return maxAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        if (maxAd == null) return null;
        return maxAd.getAdUnitId();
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
        try {
            // A null maxAd or missing format throws here and is caught, giving null.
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
        if (maxAd == null) return 0;
        return maxAd.getRevenue();
    }

    @Override
    public ZMediationInfo getMediationInfo() { return this; }

    /**
     * Floor updates are deferred; updateFloorPrice stores nothing because cacheImpl reads
     * getDynamicFloor on each load.
     */
    @Override public boolean isFloorPriceUpdateDeferred() { return true; }

    @Override public boolean supportsFloorPriceUpdate() { return true; }

    @Override public void updateFloorPrice(float floor) {}
}
