/*
 * Wraps a TradPlus interstitial as an InterInstance. cacheImpl creates the TPInterstitial and its
 * listener once and starts a load on each call, and showImpl displays it when the SDK reports it
 * loaded. SDK callbacks feed the base class's load, open, click, close and revenue events while
 * refreshing the cached TPAdInfo read by the ZMediationInfo getters. releaseAd destroys the
 * interstitial, so the next cacheImpl builds a new one.
 */
package com.velsavan.ad.adapter.tradplus.ad;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.tradplus.TradPlusErrorUtil;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.AdPriceComparing;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class TradPlusInterInstance extends InterInstance implements ZMediationInfo, AdPriceComparing {

    private static final String TAG = "tortanix";

    /**
     * Built lazily for the adunit id and kept across loads; it is null before the first cacheImpl
     * and after releaseAd.
     */
    private TPInterstitial tpInterstitial;
    /**
     * Ad info from the latest callback or SDK lookup; it is reset at each load, on load failure
     * and on release.
     */
    private TPAdInfo adInfo;

    public TradPlusInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        try {
            // Create TPInterstitial if not exists
            if (tpInterstitial == null) {
                tpInterstitial = new TPInterstitial(AdManager.getInstance().getActivity(), adunit.id);
                tpInterstitial.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdLoaded for " + adunit.id + ", adInfo=" + tpAdInfo);
                        updateAdInfo(tpAdInfo);
                        onAdLoadSucceed();
                    }

                    @Override
                    public void onAdFailed(TPAdError error) {
                        String errorMsg = TradPlusErrorUtil.formatError(error);
                        LogTool.e(TAG, "TradPlus Inter: onAdFailed for " + adunit.id + " - " + errorMsg);
                        adInfo = null;
                        // This listener has no onAdLoadFailed of its own, so the unqualified call
                        // reaches the outer instance's method.
                        onAdLoadFailed(errorMsg);
                    }

                    @Override
                    public void onAdImpression(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdImpression for " + adunit.id + ", adInfo=" + tpAdInfo);
                        updateAdInfo(tpAdInfo);
                        onAdOpened();
                        // Revenue is sent only for a positive parsed ecpm; see getRevenue.
                        double revenue = getRevenue();
                        if (revenue > 0) {
                            onAdRevenuePaid(revenue);
                        }
                    }

                    @Override
                    public void onAdClicked(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdClicked for " + adunit.id + ", adInfo=" + tpAdInfo);
                        updateAdInfo(tpAdInfo);
                        // super must be qualified with the outer class, since a plain
                        // onAdClicked() here would call this listener method again.
                        TradPlusInterInstance.super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdClosed for " + adunit.id + ", adInfo=" + tpAdInfo);
                        updateAdInfo(tpAdInfo);
                        TradPlusInterInstance.super.onAdClosed();
                    }

                    @Override
                    public void onAdVideoStart(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdVideoStart for " + adunit.id + ", adInfo=" + tpAdInfo);
                    }

                    @Override
                    public void onAdVideoEnd(TPAdInfo tpAdInfo) {
                        LogTool.d(TAG, "TradPlus Inter: onAdVideoEnd for " + adunit.id + ", adInfo=" + tpAdInfo);
                    }

                    @Override
                    public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError error) {
                        // Only logged; the base class gets no event for a video error.
                        LogTool.e(TAG, "TradPlus Inter: onAdVideoError for " + adunit.id + " - " + error.getErrorMsg());
                    }
                });
            }
            // Cleared on every load, including reuse of an existing interstitial, so the getters
            // do not report the previous ad's info while the new one loads.
            adInfo = null;
            tpInterstitial.loadAd();
            LogTool.d(TAG, "TradPlus Inter: loadAd called for " + adunit.id);
            return true;

        } catch (Exception e) {
            LogTool.e(TAG, "TradPlus Inter: loadAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
            return true;
        }
    }

    @Override
    public boolean isReady() {
        // All three checks must pass: an interstitial exists, the SDK reports it loaded, and the
        // base class's own readiness check passes.
        return tpInterstitial != null && tpInterstitial.isReady() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        // Checks the SDK state directly; it returns false, with no callback, when there is no
        // interstitial or no loaded ad.
        if (tpInterstitial == null || !tpInterstitial.isReady()) {
            LogTool.w(TAG, "TradPlus Inter: show failed - ad not ready");
            return false;
        }

        try {
            // Show interstitial
            tpInterstitial.showAd(AdManager.getInstance().getActivity(), "");
            LogTool.d(TAG, "TradPlus Inter: showAd called for " + adunit.id);
            // True only means the show was requested; impression, click and close arrive later
            // through the listener.
            return true;

        } catch (Exception e) {
            LogTool.e(TAG, "TradPlus Inter: show exception: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void releaseAd() {
        if (tpInterstitial != null) {
            try {
                // An exception from destroy is logged and the reference is still cleared, so a
                // failing destroy leaves the field null.
                tpInterstitial.onDestroy();
            } catch (Exception e) {
                LogTool.e(TAG, "TradPlus Inter: destroy exception: " + e.getMessage());
            }
            tpInterstitial = null;
        }
        adInfo = null;
    }

    // ==================== ZMediationInfo Implementation ====================

    private void updateAdInfo(TPAdInfo tpAdInfo) {
        adInfo = TradPlusAdInfoSupport.resolve(tpAdInfo, adInfo, adunit.id, "TradPlus Inter");
    }

    @Override
    public boolean requiresRuntimePriceComparison() {
        // True whenever the cached ecpm gives no positive revenue, telling the caller to ask
        // comparePriceWithEcpm instead.
        return getRevenue() <= 0;
    }

    @Override
    public AdPriceComparing.Result comparePriceWithEcpm(double priceEcpmDollars) {
        return TradPlusPriceComparisonSupport.compare(priceEcpmDollars, adunit.id);
    }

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
        return adInfo == null ? null : String.valueOf(adInfo.waterfallIndex);
    }

    @Override
    public double getRevenue() {
        if (adInfo == null) {
            return 0;
        }
        double ecpmCents;
        try {
            ecpmCents = Double.parseDouble(adInfo.ecpm);
        } catch (Exception e) {
            return 0;
        }
        return ecpmCents / 1000d;
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        return this;
    }

    @Override
    public long getRetryDelay(int retryTimes) {
        return 10000;
    }
}
