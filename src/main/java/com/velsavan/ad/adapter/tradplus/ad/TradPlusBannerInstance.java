/*
 * Wraps a TradPlus banner as a BannerInstance. cacheImpl builds a fresh TPBanner, wires its
 * listener and starts a load, and the SDK callbacks then drive the base class's load, open, click,
 * close and revenue events. Each callback refreshes the cached TPAdInfo, which the ZMediationInfo
 * getters read. The TPBanner itself is the view returned by getBanner, and releaseAd destroys it
 * and clears the cached info.
 */
package com.velsavan.ad.adapter.tradplus.ad;

import android.view.View;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.tradplus.TradPlusErrorUtil;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.AdPriceComparing;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

public class TradPlusBannerInstance extends BannerInstance implements ZMediationInfo, AdPriceComparing {

    private static final String TAG = "tortanix";

    /**
     * Created anew on every cacheImpl call and nulled by releaseAd; getBanner returns it, so that
     * view is null before the first load and after release.
     */
    private TPBanner tpBanner;
    /**
     * Last ad info taken from a callback or recovered from the SDK; it is reset at each new load,
     * on load failure and on release.
     */
    private TPAdInfo adInfo;

    public TradPlusBannerInstance(Adunit adunit, AdInstanceListener listener) {
        super(adunit, listener);
    }

    @Override
    public boolean cacheImpl() {
        try {
            // Destroy old banner if exists
            if (tpBanner != null) {
                tpBanner.onDestroy();
                tpBanner = null;
            }
            // Cleared before the new load so the getters and revenue do not report data from the
            // previous banner.
            adInfo = null;

            // Create new TPBanner with activity
            tpBanner = new TPBanner(AdManager.getInstance().getActivity());
            tpBanner.closeAutoShow(); // Disable auto-show
            tpBanner.setAdListener(new BannerAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo) {
                    LogTool.d(TAG, "TradPlus Banner: onAdLoaded for " + adunit.id + ", adInfo=" + tpAdInfo);
                    updateAdInfo(tpAdInfo);
                    onAdLoadSucceed();
                }

                @Override
                public void onAdLoadFailed(TPAdError error) {
                    String errorMsg = TradPlusErrorUtil.formatError(error);
                    LogTool.e(TAG, "TradPlus Banner: onAdLoadFailed for " + adunit.id + " - " + errorMsg);
                    adInfo = null;
                    // Qualified with the outer class because the listener's own
                    // onAdLoadFailed(TPAdError) shares the name and would hide the String
                    // overload.
                    TradPlusBannerInstance.this.onAdLoadFailed(errorMsg);
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    LogTool.d(TAG, "TradPlus Banner: onAdImpression for " + adunit.id + ", adInfo=" + tpAdInfo);
                    updateAdInfo(tpAdInfo);
                    onAdOpened();

                    // Report revenue if available
                    double revenue = getRevenue();
                    if (revenue > 0) {
                        onAdRevenuePaid(revenue);
                    }
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    LogTool.d(TAG, "TradPlus Banner: onAdClicked for " + adunit.id + ", adInfo=" + tpAdInfo);
                    updateAdInfo(tpAdInfo);
                    // Calls the base class directly because this anonymous listener has its own
                    // onAdClicked, which an unqualified call would resolve to.
                    TradPlusBannerInstance.super.onAdClicked();
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    LogTool.d(TAG, "TradPlus Banner: onAdClosed for " + adunit.id + ", adInfo=" + tpAdInfo);
                    updateAdInfo(tpAdInfo);
                    TradPlusBannerInstance.super.onAdClosed();
                }
            });

            // Load banner (result arrives via callbacks)
            tpBanner.loadAd(adunit.id);
            LogTool.d(TAG, "TradPlus Banner: loadAd called for " + adunit.id);
            return true;

        } catch (Exception e) {
            LogTool.e(TAG, "TradPlus Banner: loadAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
            return true;
        }
    }

    @Override
    public View getBanner() {
        return tpBanner;
    }

    @Override
    public float getBannerHeight() {
        return getAdSizeBannerHeight();
    }

    @Override
    public void releaseAd() {
        if (tpBanner != null) {
            try {
                tpBanner.onDestroy();
            } catch (Exception e) {
                LogTool.e(TAG, "TradPlus Banner: destroy exception: " + e.getMessage());
            }
            tpBanner = null;
        }
        adInfo = null;
    }

    // ==================== ZMediationInfo Implementation ====================

    private void updateAdInfo(TPAdInfo tpAdInfo) {
        // Keeps the callback's info if given, otherwise the current one, otherwise asks the SDK by
        // adunit id.
        adInfo = TradPlusAdInfoSupport.resolve(tpAdInfo, adInfo, adunit.id, "TradPlus Banner");
    }

    @Override
    public boolean requiresRuntimePriceComparison() {
        // True when no positive revenue is known from the ad info, so the caller has to fall back
        // to comparePriceWithEcpm.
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
        // Divides the parsed ecpm string by 1000. For example, an ecpm of "2.5" gives 0.0025,
        // while a null or non-numeric ecpm makes parsing throw and the method return 0.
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
}
