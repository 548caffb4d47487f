/*
 * Loads and exposes a Columbus banner view for one ad unit, with an optional bid first. cacheImpl
 * either requests a bid and stores its markup in cachedAdm from the callback, or clears cachedAdm
 * and loads directly. Both paths end in loadBannerAd, which rebuilds the BannerAdView and calls
 * loadAdWithBid with that markup. The instance is its own listener, so SDK callbacks feed the
 * BannerInstance hooks and record the loaded size that getBannerHeight prefers. releaseAd destroys
 * the view and clears the markup.
 */
package com.velsavan.ad.adapter.columbus.ad;

import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.columbus.ColumbusErrorUtil;
import com.velsavan.ad.adapter.columbus.bidding.ColumbusBidRequest;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.AdSize;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Columbus Banner Ad Instance
 */
public class ColumbusBannerInstance extends BannerInstance implements BannerAdListener, ZMediationInfo {
    private static final String TAG = "tortanix";

    /**
     * Replaced on every load and returned as-is by getBanner, so a view obtained before a reload
     * is destroyed by that reload.
     */
    private BannerAdView bannerAdView;
    /**
     * Bid markup passed to loadAdWithBid: null for direct loads, an empty string when the bid
     * callback got no response, otherwise the response's adm.
     */
    private String cachedAdm;
    /**
     * Size reported by onAdLoaded; it stays zero until the first successful load, and
     * getBannerHeight treats zero as unknown.
     */
    private int loadedWidth;
    private int loadedHeight;

    public ColumbusBannerInstance(Adunit adunit, AdInstanceListener listener) {
        super(adunit, listener);
    }

    @Override
    public boolean cacheImpl() {
        // Returns true right away in both branches; success or failure is reported later through
        // onAdLoadSucceed or onAdLoadFailed.
        if (adunit.isBidding) {
            LogTool.d(TAG, "Columbus Banner: start bidding for " + adunit.id);
            ColumbusBidRequest.requestBid(
                    AdManager.getInstance().getContext(),
                    adunit.id,
                    bidResponse -> {
                        // A null bid response still leads to a load, with empty markup instead of
                        // null, so the bidding path always ends in loadBannerAd.
                        cachedAdm = bidResponse != null ? bidResponse.getAdm() : "";
                        // The null check in the log covers an adm that getAdm returns as null.
                        LogTool.d(TAG, "Columbus Banner: bidding response received, adm length: " + (cachedAdm != null ? cachedAdm.length() : 0));
                        loadBannerAd();
                    }
            );
        } else {
            LogTool.d(TAG, "Columbus Banner: direct load (no bidding) for " + adunit.id);
            cachedAdm = null;
            loadBannerAd();
        }
        return true;
    }

    private void loadBannerAd() {
        try {
            // Any previous view is destroyed before a new one is built, so repeated cacheImpl
            // calls never leave two views loading with this listener.
            if (bannerAdView != null) {
                bannerAdView.destroy();
                bannerAdView = null;
            }

            // The view is built on the current activity, unlike the bid request, which uses the
            // manager's context.
            bannerAdView = new BannerAdView(AdManager.getInstance().getActivity());
            bannerAdView.setPlaceId(adunit.id);

            // Size setting
            int width = getAdSizeBannerWidth();
            int height = getAdSizeBannerHeight();

            // A single size is requested, taken from the base class's banner size; for example, a
            // 320x50 setting gives a one-entry list holding 320x50.
            List<AdSize> size = new ArrayList<>();
            size.add(new AdSize(width, height));

            // Set ad size
            bannerAdView.setAdSizeList(size);
            // The listener is attached before loading so that callbacks from this load reach this
            // instance.
            bannerAdView.setAdEventListener(this);

            // Load Banner AD with Bidding
            bannerAdView.loadAdWithBid(cachedAdm);
            LogTool.d(TAG, "Columbus Banner: loadAdWithBid called for " + adunit.id + ", size: " + width + "x" + height);
        } catch (Exception e) {
            // Exceptions from building or loading the view become a load failure, so the caller
            // still receives an outcome.
            LogTool.e(TAG, "Columbus Banner: loadBannerAd exception: " + e.getMessage());
            onAdLoadFailed("Load exception: " + e.getMessage());
        }
    }

    @Override
    public View getBanner() {
        return bannerAdView;
    }

    @Override
    public float getBannerHeight() {
        // Prefers the height the SDK actually loaded. For example, after onAdLoaded(320, 50) this
        // returns 50; before any load it falls back to the configured banner height.
        if (loadedHeight > 0) {
            return loadedHeight;
        }
        return getAdSizeBannerHeight();
    }

    @Override
    public void releaseAd() {
        if (bannerAdView != null) {
            try {
                // A failing destroy is only logged; the field is still cleared below so the view
                // is not reused.
                bannerAdView.destroy();
            } catch (Exception e) {
                LogTool.e(TAG, "Columbus Banner: destroy exception: " + e.getMessage());
            }
            bannerAdView = null;
        }
        cachedAdm = null;
    }

    // --- BannerAdListener callbacks ---

    @Override
    public void onAdLoaded(int width, int height) {
        LogTool.d(TAG, "Columbus Banner: onAdLoaded for " + adunit.id + ", size: " + width + "x" + height);
        // The size is stored before onAdLoadSucceed, so code reacting to the success already sees
        // the new height.
        this.loadedWidth = width;
        this.loadedHeight = height;
        onAdLoadSucceed();
    }

    @Override
    public void onAdError(BannerAdError error) {
        String errorMessage = ColumbusErrorUtil.formatError(error);
        LogTool.e(TAG, "Columbus Banner: onAdError for " + adunit.id + " - " + errorMessage);
        // Every SDK error is reported through onAdLoadFailed; this listener has no separate
        // display-failure path.
        onAdLoadFailed(errorMessage);
    }

    @Override
    public void onAdClicked() {
        LogTool.d(TAG, "Columbus Banner: onAdClicked for " + adunit.id);
        super.onAdClicked();
    }

    @Override
    public void onLoggingImpression() {
        LogTool.d(TAG, "Columbus Banner: onLoggingImpression for " + adunit.id);
        // The impression callback is what marks the banner as opened; banners have no separate
        // show step here.
        onAdOpened();
    }

    @Override
    public void onAdClosed() {
        LogTool.d(TAG, "Columbus Banner: onAdClosed for " + adunit.id);
        super.onAdClosed();
    }

    // --- ZMediationInfo interface ---

    @Override
    public String getProvider() {
        // Only the provider name is filled in; revenue is zero and the other getters return null.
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
