/*
 * Loads and shows a Columbus interstitial for one ad unit, with an optional bid first. cacheImpl
 * either requests a bid and loads with its markup from the callback, or loads directly with null
 * markup. The InterstitialAd is created on the first load and reused after that. Readiness
 * combines the SDK's loaded flag with the base state, showImpl displays through
 * registerViewForInteraction, and SDK callbacks drive the InterInstance hooks. releaseAd destroys
 * the ad, so the next load creates a fresh one.
 */
package com.velsavan.ad.adapter.columbus.ad;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.columbus.ColumbusErrorUtil;
import com.velsavan.ad.adapter.columbus.bidding.ColumbusBidRequest;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener;

/**
 * Columbus Interstitial Ad Instance
 */
public class ColumbusInterInstance extends InterInstance implements InterstitialAdListener, ZMediationInfo {
    private static final String TAG = "tortanix";

    /**
     * Created on the first load and kept across later loads until releaseAd sets it back to null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Null for direct loads, empty when the bid callback had no response, otherwise the bid's adm.
     */
    private String cachedAdm;

    public ColumbusInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
    }

    @Override
    public boolean cacheImpl() {
        // Both branches return true at once; the load result arrives later through onAdLoaded or
        // onAdError.
        if (adunit.isBidding) {
            LogTool.d(TAG, "Columbus Inter: start bidding for " + adunit.id);
            ColumbusBidRequest.requestBid(
                    AdManager.getInstance().getContext(),
                    adunit.id,
                    bidResponse -> {
                        // A missing bid response still triggers a load, using empty markup.
                        cachedAdm = bidResponse != null ? bidResponse.getAdm() : "";
                        LogTool.d(TAG, "Columbus Inter: bidding response received, adm length: " + (cachedAdm != null ? cachedAdm.length() : 0));
                        loadInterstitialAd();
                    }
            );
        } else {
            LogTool.d(TAG, "Columbus Inter: direct load (no bidding) for " + adunit.id);
            cachedAdm = null;
            loadInterstitialAd();
        }
        return true;
    }

    private void loadInterstitialAd() {
        try {
            // Create a new InterstitialAd object and provide required parameters
            if (interstitialAd == null) {
                // Unlike the banner, an existing ad object is kept, so a second load calls
                // loadAdWithBid on the same instance with its listener already attached.
                interstitialAd = new InterstitialAd(AdManager.getInstance().getActivity(), adunit.id);
                // Set the callback object implementing the ad event callbacks
                interstitialAd.setAdEventListener(this);
            }
            interstitialAd.loadAdWithBid(cachedAdm);
            LogTool.d(TAG, "Columbus Inter: loadAdWithBid called for " + adunit.id);
        } catch (Exception e) {
            // Exceptions from creating or loading the ad become a load failure, so the caller
            // still receives an outcome.
            LogTool.e(TAG, "Columbus Inter: loadInterstitialAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
        }
    }

    @Override
    public boolean isReady() {
        // The SDK checks come first, so a released or never-loaded ad is not ready whatever the
        // base state says.
        return interstitialAd != null && interstitialAd.isAdLoaded() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        // Repeats the SDK part of the readiness check; an ad that is not ready logs a warning and
        // returns false instead of throwing.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            try {
                // Serves as the show call here. A true return means only that this call did not
                // throw; the opened state comes later from onLoggingImpression.
                interstitialAd.registerViewForInteraction();
                LogTool.d(TAG, "Columbus Inter: registerViewForInteraction called for " + adunit.id);
                return true;
            } catch (Exception e) {
                LogTool.e(TAG, "Columbus Inter: show exception: " + e.getMessage());
                return false;
            }
        }
        LogTool.w(TAG, "Columbus Inter: show failed - ad not ready");
        return false;
    }

    @Override
    public void releaseAd() {
        if (interstitialAd != null) {
            try {
                // Destroy errors are only logged, and the reference is dropped either way, so the
                // next cacheImpl builds a new InterstitialAd.
                interstitialAd.destroy();
            } catch (Exception e) {
                LogTool.e(TAG, "Columbus Inter: destroy exception: " + e.getMessage());
            }
            interstitialAd = null;
        }
        cachedAdm = null;
    }

    // --- InterstitialAdListener callbacks ---

    @Override
    public void onAdLoaded() {
        LogTool.d(TAG, "Columbus Inter: onAdLoaded for " + adunit.id);
        onAdLoadSucceed();
    }

    @Override
    public void onAdError(InterstitialAdError error) {
        String errorMessage = ColumbusErrorUtil.formatError(error);
        LogTool.e(TAG, "Columbus Inter: onAdError for " + adunit.id + " - " + errorMessage);
        // Every SDK error goes to onAdLoadFailed; this listener has no separate show-failure path.
        onAdLoadFailed(errorMessage);
    }

    @Override
    public void onLoggingImpression() {
        LogTool.d(TAG, "Columbus Inter: onLoggingImpression for " + adunit.id);
        // Logging the impression, not the show call, is what marks the interstitial as opened.
        onAdOpened();
    }

    @Override
    public void onAdClicked() {
        LogTool.d(TAG, "Columbus Inter: onAdClicked for " + adunit.id);
        super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        LogTool.d(TAG, "Columbus Inter: onAdClosed for " + adunit.id);
        super.onAdClosed();
    }

    // --- ZMediationInfo interface ---

    @Override
    public String getProvider() {
        // Only the provider name is reported; revenue is zero and the other fields are null.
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
