/*
 * Wraps a Google Mobile Ads AdView as a banner instance that the ad manager can cache, show and
 * release. cacheImpl hands the work to runOnUiThread. There it tears down any previous view,
 * builds a new one and starts a load. The view's listener turns load, impression, click and paid
 * events into the base class callbacks. The fields responseInfo and paidRevenue hold the state of
 * the current load. getMediationInfo and the ZMediationInfo getters read that state, and
 * destroyAdView resets it.
 */
package com.velsavan.ad.adapter.admob.banner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

/**
 * Banner adapter over an AdView sized to the banner manager's width and height. Each cache builds a
 * new AdView; mediation details come from the loaded ad's ResponseInfo.
 */
public class AdMobBannerInstance extends BannerInstance implements ZMediationInfo {
    /**
     * Owned by this instance. It is replaced on every cache and nulled by destroyAdView, so
     * getBanner returns null until the next cacheImpl runs on the UI thread.
     */
    private AdView adView;
    /**
     * Non-null only after a successful load. It is the switch that makes getMediationInfo return
     * this instance.
     */
    private ResponseInfo responseInfo;
    /**
     * Value of the last paid event, in currency units. It is reset to 0 on each load result and on
     * teardown.
     */
    private double paidRevenue;

    public AdMobBannerInstance(Adunit adunit, AdInstanceListener listener) {
        super(adunit, listener);
    }

    /**
     * The true return only means the work was handed to runOnUiThread. The load result arrives
     * later through onAdLoadSucceed or onAdLoadFailed.
     */
    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the old view before building a new one, so a second cache never
                    // leaves two live AdViews or stale mediation data.
                    destroyAdView();
                    final AdView view = new AdView(AdManager.getInstance().getActivity());
                    adView = view;
                    view.setAdUnitId(adunit.id);
                    view.setAdSize(new AdSize(getAdSizeBannerWidth(), getAdSizeBannerHeight()));
                    view.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Reads from the captured local view, not the field, so the info
                            // belongs to the view that fired the callback. Revenue restarts at 0
                            // because this load has had no paid event yet.
                            responseInfo = view.getResponseInfo();
                            paidRevenue = 0;
                            onAdLoadSucceed();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // After a failed load, getMediationInfo returns null and getRevenue
                            // returns 0.
                            responseInfo = null;
                            paidRevenue = 0;
                            onAdLoadFailed(loadAdError.getMessage());
                        }

                        @Override
                        public void onAdImpression() {
                            // An impression, not a load or attach, counts as the banner being
                            // opened.
                            AdMobBannerInstance.this.onAdOpened();
                        }

                        @Override
                        public void onAdClicked() {
                            AdMobBannerInstance.this.onAdClicked();
                        }
                    });
                    // Micros become currency units, for example 1,250,000 micros gives 1.25.
                    view.setOnPaidEventListener(adValue -> {
                        paidRevenue = adValue.getValueMicros() / 1_000_000d;
                        onAdRevenuePaid(paidRevenue);
                    });
                    Bundle extras = new Bundle();
                    // Sending npa as "0" through the AdMob adapter extras means the request does
                    // not ask for non-personalized ads.
                    extras.putString("npa", "0");
                    view.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
                } catch (Exception e) {
                    // Any exception while building or loading the view is reported as a load
                    // failure with the exception's message, which may be null.
                    onAdLoadFailed(e.getMessage());
                }
            }
        });
        return true;
    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public float getBannerHeight() {
        // Takes the height of the loaded view's AdSize. With no view or no size, it falls back to
        // the configured banner height.
        return adView != null && adView.getAdSize() != null ? adView.getAdSize().getHeight() : getAdSizeBannerHeight();
    }

    @Override
    public void releaseAd() {
        // Teardown is also sent to runOnUiThread, like the view's creation.
        runOnUiThread(this::destroyAdView);
    }

    /**
     * The fields are reset before destroy is called, so the getters report nothing while the view
     * is torn down. An exception from destroy is logged and not thrown.
     */
    private void destroyAdView() {
        AdView view = adView;
        adView = null;
        responseInfo = null;
        paidRevenue = 0;
        if (view != null) {
            try {
                view.setOnPaidEventListener(null);
                view.destroy();
            } catch (Exception e) {
                LogTool.d("tortanix", e.getMessage());
            }
        }
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        return responseInfo != null ? this : null;
    }

    @Override
    public String getProvider() {
        return "admob";
    }

    @Override
    public String getNetworkName() {
        // Returns null until an ad is loaded. An empty ad source name falls back to the adapter
        // class name.
        AdapterResponseInfo loaded = loadedAdapter();
        if (loaded == null) return null;
        return TextUtils.isEmpty(loaded.getAdSourceName()) ? loaded.getAdapterClassName() : loaded.getAdSourceName();
    }

    @Override
    public String getNetworkPlacementId() {
        // Prefers the ad source instance name and falls back to its id when the name is empty.
        AdapterResponseInfo loaded = loadedAdapter();
        if (loaded == null) return null;
        return TextUtils.isEmpty(loaded.getAdSourceInstanceName()) ? loaded.getAdSourceInstanceId() : loaded.getAdSourceInstanceName();
    }

    @Override
    public String getCreativeId() {
        // The response id of the loaded ad stands in for the creative id.
        return responseInfo != null ? responseInfo.getResponseId() : null;
    }

    @Override
    public String getWaterfallName() {
        return null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    @Override
    public String getAdFormat() {
        return "banner";
    }

    @Override
    public double getRevenue() {
        return paidRevenue;
    }

    /**
     * The adapter that filled the last successful load, or null when no load has succeeded.
     */
    private AdapterResponseInfo loadedAdapter() {
        return responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo() : null;
    }
}
