/*
 * Adapts one TradPlus rewarded ad unit to the host's rewarded-video lifecycle. cacheImpl creates a
 * single TPReward and gives it a listener that forwards SDK events to the base class's callbacks.
 * Each event that carries a TPAdInfo is merged into the shared adInfo field, and the
 * ZMediationInfo getters and the price checks all read that field. isReady and showImpl need the
 * TPReward that cacheImpl creates, so cacheImpl must run first. releaseAd destroys the TPReward
 * and clears adInfo, so the next cacheImpl builds a new one.
 */
package com.velsavan.ad.adapter.tradplus.ad;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.tradplus.TradPlusErrorUtil;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.AdPriceComparing;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * TradPlus Mediation: Rewarded Video Instance
 *
 * Uses TPReward for loading and showing rewarded ads via the TradPlus SDK.
 */
public class TradPlusRVInstance extends RVInstance implements ZMediationInfo, AdPriceComparing {

    private static final String TAG = "tortanix";
    /**
     * Metadata for the current ad, taken from SDK callbacks. It is null before a load completes,
     * after a failure and after release, and the getters then return null or 0.
     */
    private TPAdInfo adInfo;
    /**
     * Created once by cacheImpl and reused for later loads until releaseAd sets it back to null.
     */
    private TPReward tpReward;

    public TradPlusRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        try {
            if (tpReward == null) {
                // Needs AdManager's current activity. If construction throws, the catch below
                // reports a load failure instead of propagating the exception.
                tpReward = new TPReward(AdManager.getInstance().getActivity(), adunit.id);
                tpReward.setAdListener(new RewardAdListener() {
                    @Override
                    public void onAdLoaded(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdLoaded for " + adunit.id + ", adInfo=" + info);
                        // The info is stored before success is signalled, so getRevenue and the
                        // other getters already hold this load's data when the success callback
                        // runs.
                        updateAdInfo(info);
                        onAdLoadSucceed();
                    }

                    @Override
                    public void onAdFailed(TPAdError error) {
                        String errorMsg = TradPlusErrorUtil.formatError(error);
                        LogTool.e(TAG, "TradPlus RV: onAdFailed for " + adunit.id + " - " + errorMsg);
                        // Cleared so the getters do not report a network or revenue left over from
                        // an earlier ad.
                        adInfo = null;
                        onAdLoadFailed(errorMsg);
                    }

                    @Override
                    public void onAdImpression(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdImpression for " + adunit.id + ", adInfo=" + info);
                        updateAdInfo(info);
                        onAdOpened();

                        // Report ad revenue if available
                        if (getRevenue() > 0) {
                            onAdRevenuePaid(getRevenue());
                        }
                    }

                    @Override
                    public void onAdReward(TPAdInfo info) {
                        updateAdInfo(info);
                        // The null checks keep this log line from throwing when adInfo is still
                        // null.
                        LogTool.d(TAG, "TradPlus RV: onAdReward for " + adunit.id
                                + ", currencyName=" + (adInfo != null ? adInfo.currencyName : "")
                                + ", amount=" + (adInfo != null ? adInfo.amount : 0));
                        onAdRewarded();
                    }

                    @Override
                    public void onAdClicked(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdClicked for " + adunit.id + ", adInfo=" + info);
                        updateAdInfo(info);
                        // The qualified super call is required because the anonymous listener has
                        // its own onAdClicked. A plain call would resolve to the listener method
                        // and recurse into itself.
                        TradPlusRVInstance.super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdClosed for " + adunit.id + ", adInfo=" + info);
                        updateAdInfo(info);
                        TradPlusRVInstance.super.onAdClosed();
                    }

                    // Video start, end and error events are only logged. A video error does not
                    // trigger any failure callback.
                    @Override
                    public void onAdVideoStart(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdVideoStart for " + adunit.id);
                    }

                    @Override
                    public void onAdVideoEnd(TPAdInfo info) {
                        LogTool.d(TAG, "TradPlus RV: onAdVideoEnd for " + adunit.id);
                    }

                    @Override
                    public void onAdVideoError(TPAdInfo info, TPAdError error) {
                        LogTool.e(TAG, "TradPlus RV: onAdVideoError for " + adunit.id);
                    }
                });
            }

            // Reset before every load so info from a previously shown ad cannot be attributed to
            // this request.
            adInfo = null;
            tpReward.loadAd();
            LogTool.d(TAG, "TradPlus RV: loadAd called for " + adunit.id);
        } catch (Exception e) {
            LogTool.e(TAG, "TradPlus RV: loadAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
        }
        // Returns true even when loadAd threw, because that failure has already been reported
        // through onAdLoadFailed.
        return true;
    }

    @Override
    public boolean isReady() {
        // False before the first cacheImpl and after releaseAd, because tpReward is null then.
        return tpReward != null && tpReward.isReady() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        if (tpReward == null || !tpReward.isReady()) {
            LogTool.w(TAG, "TradPlus RV: show failed - ad not ready");
            return false;
        }

        try {
            tpReward.showAd(AdManager.getInstance().getActivity(), "");
            LogTool.d(TAG, "TradPlus RV: showAd called for " + adunit.id);
            // True only means showAd was invoked. Opening and closing arrive later through the
            // listener.
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "TradPlus RV: show exception: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void releaseAd() {
        if (tpReward != null) {
            try {
                tpReward.onDestroy();
            } catch (Exception e) {
                LogTool.e(TAG, "TradPlus RV: destroy exception: " + e.getMessage());
            }
            // Nulling the reference makes isReady false and forces the next cacheImpl to build a
            // new TPReward with a new listener.
            tpReward = null;
        }
        adInfo = null;
    }

    private void updateAdInfo(TPAdInfo info) {
        // The current adInfo is passed in alongside the new info, so the resolve helper chooses
        // what to keep.
        adInfo = TradPlusAdInfoSupport.resolve(info, adInfo, adunit.id, "TradPlus RV");
    }

    // ==================== ZMediationInfo implementation ====================

    @Override
    public String getProvider() {
        return "tradplus";
    }

    @Override
    public String getNetworkName() {
        return adInfo == null ? null : adInfo.adSourceName;
    }

    @Override
    public String getNetworkPlacementId() {
        return adInfo == null ? null : adInfo.adSourcePlacementId;
    }

    @Override
    public String getCreativeId() {
        return adInfo == null ? null : adInfo.requestId;
    }

    @Override
    public String getAdReviewCreativeId() {
        return adInfo == null ? null : adInfo.impressionId;
    }

    @Override
    public String getAdFormat() {
        return adInfo == null ? null : adInfo.format;
    }

    @Override
    public String getWaterfallName() {
        // The numeric index becomes text, so a waterfallIndex of 2 returns "2".
        return adInfo == null ? null : String.valueOf(adInfo.waterfallIndex);
    }

    @Override
    public double getRevenue() {
        if (adInfo == null) {
            return 0D;
        }
        // A null ecpm throws NullPointerException and a non-numeric one throws
        // NumberFormatException, and both give 0. An ecpm of "8" gives 0.008.
        try {
            // ecpm is per 1000 impressions
            return Double.parseDouble(adInfo.ecpm) / 1000.0;
        } catch (Exception e) {
            return 0D;
        }
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // The instance itself is returned, so the values follow adInfo as it changes.
        return this;
    }

    // ==================== Retry Strategy ====================

    @Override
    public long getRetryDelay(int retryCount) {
        // The delay is a fixed 10000 ms whatever retryCount is.
        return 10000; // Retry after 10 seconds
    }

    @Override
    public boolean requiresRuntimePriceComparison() {
        // True whenever no positive revenue could be derived from ecpm, for example before any
        // load or when ecpm is unparseable.
        return getRevenue() <= 0D;
    }

    @Override
    public AdPriceComparing.Result comparePriceWithEcpm(double bidPrice) {
        // Only the bid price and the ad unit id are passed, so this instance's adInfo plays no
        // part in the comparison.
        return TradPlusPriceComparisonSupport.compare(bidPrice, adunit.id);
    }
}
