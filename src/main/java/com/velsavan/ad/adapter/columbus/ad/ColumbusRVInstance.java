/*
 * Loads and shows a Columbus rewarded video for one ad unit, with an optional bid step before
 * loading. cacheImpl either gets bid markup through ColumbusBidRequest and loads with it from the
 * callback, or loads directly with null markup. The RewardedVideoAd is created on the first load,
 * wired to this listener, and reused until releaseAd destroys it. isReady needs both the SDK's
 * loaded flag and the base state, and showImpl calls show. SDK callbacks drive the RVInstance
 * hooks, and completing the video grants the reward.
 */
package com.velsavan.ad.adapter.columbus.ad;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.columbus.ColumbusErrorUtil;
import com.velsavan.ad.adapter.columbus.bidding.ColumbusBidRequest;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAdListener;

/**
 * Columbus Rewarded Video Ad Instance
 */
public class ColumbusRVInstance extends RVInstance implements RewardedVideoAdListener, ZMediationInfo {
    private static final String TAG = "tortanix";

    /**
     * Created on the first load and reused by later loads until releaseAd clears it.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Null for direct loads, empty when the bid callback had no response, otherwise the bid's adm.
     */
    private String cachedAdm;

    public ColumbusRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
    }

    @Override
    public boolean cacheImpl() {
        // Returns true in both branches before any load finishes; the outcome comes later through
        // onAdLoaded or onError.
        if (adunit.isBidding) {
            LogTool.d(TAG, "Columbus RV: start bidding for " + adunit.id);
            ColumbusBidRequest.requestBid(
                    AdManager.getInstance().getContext(),
                    adunit.id,
                    bidResponse -> {
                        // A null bid response still proceeds to a load, with empty markup rather
                        // than null.
                        cachedAdm = bidResponse != null ? bidResponse.getAdm() : "";
                        LogTool.d(TAG, "Columbus RV: bidding response received, adm length: " + (cachedAdm != null ? cachedAdm.length() : 0));
                        loadRewardedVideoAd();
                    }
            );
        } else {
            LogTool.d(TAG, "Columbus RV: direct load (no bidding) for " + adunit.id);
            cachedAdm = null;
            loadRewardedVideoAd();
        }
        return true;
    }

    private void loadRewardedVideoAd() {
        try {
            // Create a new RewardedVideoAd object and provide required parameters
            if (rewardedVideoAd == null) {
                // The listener is attached only when the object is first created; later loads
                // reuse this object, and its listener is already set.
                rewardedVideoAd = new RewardedVideoAd(
                        AdManager.getInstance().getActivity(),
                        adunit.id
                );
                // Set the callback object implementing the ad event callbacks
                rewardedVideoAd.setAdListener(this);
            }
            rewardedVideoAd.loadAdWithBid(cachedAdm);
            LogTool.d(TAG, "Columbus RV: loadAdWithBid called for " + adunit.id);
        } catch (Exception e) {
            // Exceptions from creating or loading the ad become a load failure, so the caller
            // still receives an outcome.
            LogTool.e(TAG, "Columbus RV: loadRewardedVideoAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
        }
    }

    @Override
    public boolean isReady() {
        // The SDK loaded flag is checked before the base state, so a released ad (null reference)
        // is never ready.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        // Same SDK check as isReady, without the base state; a not-ready ad logs a warning and
        // returns false.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            try {
                rewardedVideoAd.show();
                LogTool.d(TAG, "Columbus RV: show called for " + adunit.id);
                // A true return means show did not throw; opening and reward arrive later through
                // onLoggingImpression and onRewardedVideoCompleted.
                return true;
            } catch (Exception e) {
                LogTool.e(TAG, "Columbus RV: show exception: " + e.getMessage());
                return false;
            }
        }
        LogTool.w(TAG, "Columbus RV: show failed - ad not ready");
        return false;
    }

    @Override
    public void releaseAd() {
        if (rewardedVideoAd != null) {
            try {
                // A failing destroy is only logged; the reference is still dropped so the next
                // cacheImpl creates a new ad.
                rewardedVideoAd.destroy();
            } catch (Exception e) {
                LogTool.e(TAG, "Columbus RV: destroy exception: " + e.getMessage());
            }
            rewardedVideoAd = null;
        }
        cachedAdm = null;
    }

    // --- RewardedVideoAdListener callbacks ---

    @Override
    public void onAdLoaded() {
        LogTool.d(TAG, "Columbus RV: onAdLoaded for " + adunit.id);
        onAdLoadSucceed();
    }

    @Override
    public void onError(NativeAdError error) {
        // This listener reports errors as NativeAdError, and each one is routed to onAdLoadFailed.
        String errorMessage = ColumbusErrorUtil.formatError(error);
        LogTool.e(TAG, "Columbus RV: onError for " + adunit.id + " - " + errorMessage);
        onAdLoadFailed(errorMessage);
    }

    @Override
    public void onLoggingImpression() {
        LogTool.d(TAG, "Columbus RV: onLoggingImpression for " + adunit.id);
        // The impression callback marks the video as opened; show itself does not.
        onAdOpened();
    }

    @Override
    public void onRewardedVideoCompleted() {
        LogTool.d(TAG, "Columbus RV: onRewardedVideoCompleted for " + adunit.id);
        // The reward hook fires on video completion, independent of whether the ad is later
        // closed.
        onAdRewarded();
    }

    @Override
    public void onAdClicked() {
        LogTool.d(TAG, "Columbus RV: onAdClicked for " + adunit.id);
        super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        LogTool.d(TAG, "Columbus RV: onAdClosed for " + adunit.id);
        super.onAdClosed();
    }

    // --- ZMediationInfo interface ---

    @Override
    public String getProvider() {
        // Only the provider name is reported; revenue is zero and the remaining getters return
        // null.
        return "columbus";
    }

    @Override
    public String getWaterfallName() {
        return null;
    }

    @Override
    public double getRevenue() {
        return 0;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getAdFormat() {
        return null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    @Override
    public String getNetworkName() {
        return null;
    }

    @Override
    public String getNetworkPlacementId() {
        return null;
    }
}
