/*
 * Wraps the Google Mobile Ads interstitial format and also serves as its own ZMediationInfo,
 * reporting provider, network, placement, response id and paid revenue from the last loaded
 * response. cacheImpl builds a request on the UI thread, attaching either the floor bundle stored
 * by updateFloorPrice or a default npa=0 bundle. A successful load stores the ad and its
 * ResponseInfo, resets revenue and registers a paid-event listener before reporting success.
 * showImpl shows the stored ad and drops it once shown. releaseAd clears all load state.
 */
package com.velsavan.ad.adapter.admob.interstitial;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class AdMobInterInstance extends InterInstance implements ZMediationInfo {
    private InterstitialAd interstitialAd;
    /**
     * Kept from the last successful load and read by every mediation getter; it is cleared on load
     * failure and on release.
     */
    private ResponseInfo responseInfo;
    /**
     * Revenue of the current ad, converted from micros; it stays 0 until a paid event arrives.
     */
    private double paidRevenue;
    /**
     * Null until updateFloorPrice runs; after that, every later load sends this bundle.
     */
    private Bundle dynamicFloorExtras;

    public AdMobInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                // 有动态底价时透传 cpm_floor；没有时只传 npa=0
                Bundle extras = dynamicFloorExtras;
                if (extras == null) {
                    extras = new Bundle();
                    extras.putString("npa", "0");
                }
                // The extras are tied to AdMobAdapter, so they travel with the AdMob network
                // request itself.
                AdRequest adRequest = adRequestBuilder
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                try {
                    InterstitialAd.load(AdManager.getInstance().getActivity(), adunit.id, adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd ad) {
                                    interstitialAd = ad;
                                    responseInfo = interstitialAd.getResponseInfo();
                                    // Reset so that revenue from a previous ad is never reported
                                    // against this one.
                                    paidRevenue = 0;
                                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(AdValue adValue) {
                                            // Micros to units, for example 2,500 micros gives
                                            // 2,500 / 1,000,000 = 0.0025.
                                            paidRevenue = adValue.getValueMicros() / 1000000d;
                                            onAdRevenuePaid(paidRevenue);
                                        }
                                    });
                                    // Success is reported last, after the fields and the paid
                                    // listener are in place, so listeners can already read
                                    // mediation info.
                                    AdMobInterInstance.this.onAdLoadSucceed();
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // The failure is reported before the fields are cleared, so
                                    // code running inside onAdLoadFailed still sees the previous
                                    // values.
                                    onAdLoadFailed(adError.getMessage());
                                    interstitialAd = null;
                                    responseInfo = null;
                                    paidRevenue = 0;
                                }
                            });
                } catch (Exception e) {
                    // A synchronous exception from load() is reported through the same failure
                    // path as an asynchronous one.
                    onAdLoadFailed(e.getMessage());
                    interstitialAd = null;
                }
            }
        });
        return true;
    }

    @Override
    public boolean showImpl() {
        // With no loaded ad, this returns false and nothing is scheduled.
        if (interstitialAd == null) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            onAdClosed();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            LogTool.d("tortanix", adError.getMessage());
                            // The SDK's message is only logged; listeners always receive the fixed
                            // reason "show_impl_false".
                            onAdOpenFailed("show_impl_false");
                        }

                        @Override
                        public void onAdClicked() {
                            AdMobInterInstance.this.onAdClicked();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            onAdOpened();
                            // Only the ad is dropped, so a repeat show is refused while
                            // responseInfo and paidRevenue remain for paid events that arrive
                            // after display.
                            interstitialAd = null;
                        }
                    });
                    interstitialAd.show(AdManager.getInstance().getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public void releaseAd() {
        // The fields are cleared at once on the calling thread; detaching the paid listener is
        // deferred to the UI thread and uses the captured reference.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        responseInfo = null;
        paidRevenue = 0;
        if (null == ad) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ad.setOnPaidEventListener(null);
                } catch (Exception e) {
                    LogTool.d("tortanix", e.getMessage());
                }
            }
        });
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // This object is exposed as mediation info only while a loaded response is held.
        return responseInfo != null ? this  : null;
    }

    @Override
    public String getProvider() {
        return "admob";
    }

    @Override
    public String getNetworkName() {
        // Prefers the ad source name and falls back to the adapter class name; returns null when
        // no response or no loaded adapter exists.
        AdapterResponseInfo adapterResponseInfo = loadedAdapter();
        if (null == adapterResponseInfo) {
            return null;
        }
        if (!TextUtils.isEmpty(adapterResponseInfo.getAdSourceName())) {
            return adapterResponseInfo.getAdSourceName();
        }
        return adapterResponseInfo.getAdapterClassName();
    }

    @Override
    public String getNetworkPlacementId() {
        // Prefers the ad source instance name and falls back to its instance id.
        AdapterResponseInfo adapterResponseInfo = loadedAdapter();
        if (null == adapterResponseInfo) {
            return null;
        }
        if (!TextUtils.isEmpty(adapterResponseInfo.getAdSourceInstanceName())) {
            return adapterResponseInfo.getAdSourceInstanceName();
        }
        return adapterResponseInfo.getAdSourceInstanceId();
    }

    @Override
    public String getCreativeId() {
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
        return "interstitial";
    }

    @Override
    public double getRevenue() {
        return paidRevenue;
    }

    private AdapterResponseInfo loadedAdapter() {
        return responseInfo != null ? responseInfo.getLoadedAdapterResponseInfo() : null;
    }

    @Override
    public boolean supportsFloorPriceUpdate() {
        return true;
    }

    /**
     * Takes effect only on the next cacheImpl, not on an ad already loaded; for example, 1.5f is
     * sent as "1.5" and logged as "1.50".
     */
    @Override
    public void updateFloorPrice(float floorUsd) {
        Bundle bundle = new Bundle();
        bundle.putString("npa", "0");
        bundle.putString("cpm_floor", String.valueOf(floorUsd));
        dynamicFloorExtras = bundle;
        LogTool.d("tortanix", "AdMob底价同步: %.2f USD (adunit=%s)", floorUsd, adunit.id);
    }
}
