/*
 * Loads and shows an AdMob rewarded ad for one ad unit and reports its lifecycle to the RVInstance
 * base through onAdLoadSucceed, onAdLoadFailed, onAdOpened, onAdRewarded, onAdClosed and
 * onAdRevenuePaid. cacheImpl and showImpl post their SDK calls to the UI thread and return at
 * once, so results arrive only through callbacks. The loaded RewardedAd, its ResponseInfo and the
 * latest paid revenue are shared state: load callbacks set them, showing drops the ad, and
 * releaseAd clears all three. The same object serves as ZMediationInfo, whose getters read the
 * stored ResponseInfo, and updateFloorPrice stores request extras that later loads send.
 */
package com.velsavan.ad.adapter.admob.rewardedvideo;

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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * admob rewarded instance
 */
public class AdMobRVInstance extends RVInstance implements ZMediationInfo {
    /**
     * Holds the ad from a successful load until it starts showing; null means nothing can be
     * shown.
     */
    private RewardedAd rewardedVideoAd;
    /**
     * Kept after the ad is shown so mediation details stay readable until releaseAd or a failed
     * load clears it.
     */
    private ResponseInfo responseInfo;
    /**
     * Revenue in currency units from the last paid event for the current ad; reset to 0 on every
     * load outcome and on release.
     */
    private double paidRevenue;
    /**
     * Null until updateFloorPrice runs; after that every later load sends this bundle, since
     * nothing here clears it.
     */
    private Bundle dynamicFloorExtras;

    public AdMobRVInstance(Adunit adunit, AdInstanceListener instanceListener, AdunitGroup adunitGroup) {
        super(adunit, instanceListener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();
                // The extras are read when the runnable runs, not when cacheImpl is called, so a
                // floor set in between still applies.
                Bundle extras = dynamicFloorExtras;
                if (extras == null) {
                    extras = new Bundle();
                    // Same "npa" value that updateFloorPrice writes, so requests carry it with or
                    // without a floor.
                    extras.putString("npa", "0");
                }
                AdRequest adRequest = builder
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                RewardedAd.load(AdManager.getInstance().getActivity(), adunit.id, adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clears the previous ad's state so the mediation getters don't report an
                        // earlier load.
                        rewardedVideoAd = null;
                        responseInfo = null;
                        paidRevenue = 0;
                        onAdLoadFailed(loadAdError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
                        responseInfo = rewardedAd.getResponseInfo();
                        paidRevenue = 0;

                        rewardedVideoAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // The SDK reports micros; for example 2_500 micros becomes 0.0025.
                                paidRevenue = adValue.getValueMicros() / 1_000_000.0;
                                onAdRevenuePaid(paidRevenue);
                            }
                        });
                        onAdLoadSucceed();
                    }
                });
            }
        });

        // True only means the request was posted; success or failure is reported later by the load
        // callback.
        return true;
    }

    @Override
    public boolean showImpl() {
        // With no loaded ad the show is refused synchronously, before anything is posted.
        if (rewardedVideoAd == null) return false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            AdMobRVInstance.this.onAdOpened();
                            // Dropping the ad once it has opened keeps the same ad from being
                            // shown twice; responseInfo stays for mediation reporting.
                            rewardedVideoAd = null;
                        }

                        @Override
                        public void onAdClicked() {
                            AdMobRVInstance.this.onAdClicked();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            LogTool.e("tortanix", "loadAdmobRv for " + adunit.id + " failed with error, message: " + adError.getMessage());
                            AdMobRVInstance.this.onAdOpenFailed(adError.getMessage());
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdMobRVInstance.this.onAdClosed();
                        }
                    });

                    rewardedVideoAd.show(AdManager.getInstance().getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            AdMobRVInstance.this.onAdRewarded();
                        }
                    });
                } catch (Exception e) {
                    // Any exception from setting the callback or showing becomes an open failure,
                    // so the base still hears about the attempt.
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });

        return true;
    }

    @Override
    public void releaseAd() {
        // Fields are cleared on the calling thread so the instance looks empty at once; only the
        // listener removal waits for the UI thread.
        final RewardedAd ad = rewardedVideoAd;
        rewardedVideoAd = null;
        responseInfo = null;
        paidRevenue = 0;
        if (ad == null) return;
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

    // ==================== ZMediationInfo ====================

    @Override
    public ZMediationInfo getMediationInfo() {
        // Mediation info exists only while a response is stored, that is after a successful load
        // and before release or a failed load.
        return responseInfo != null ? this : null;
    }

    @Override
    public String getProvider() {
        return "admob";
    }

    @Override
    public String getNetworkName() {
        AdapterResponseInfo loadedAdapterInfo = loadedAdapter();
        if (loadedAdapterInfo == null) return null;
        // Prefers the ad source name and falls back to the adapter class name when that name is
        // null or empty.
        return TextUtils.isEmpty(loadedAdapterInfo.getAdSourceName()) ? loadedAdapterInfo.getAdapterClassName() : loadedAdapterInfo.getAdSourceName();
    }

    @Override
    public String getNetworkPlacementId() {
        AdapterResponseInfo loadedAdapterInfo = loadedAdapter();
        if (loadedAdapterInfo == null) return null;
        // Same fallback: the instance name first, the instance id when the name is null or empty.
        return TextUtils.isEmpty(loadedAdapterInfo.getAdSourceInstanceName()) ? loadedAdapterInfo.getAdSourceInstanceId() : loadedAdapterInfo.getAdSourceInstanceName();
    }

    @Override
    public String getCreativeId() {
        return responseInfo != null ? responseInfo.getResponseId() : null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    @Override
    public String getAdFormat() {
        return "rewardedVideo";
    }

    @Override
    public String getWaterfallName() {
        return null;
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

    @Override
    public void updateFloorPrice(float floor) {
        // A fresh bundle replaces any earlier extras entirely; for example a floor of 1.5 is
        // written as "1.5".
        Bundle extras = new Bundle();
        extras.putString("npa", "0");
        extras.putString("cpm_floor", String.valueOf(floor));
        this.dynamicFloorExtras = extras;
        LogTool.d("tortanix", "AdMob Rewarded底价同步: %.2f USD (adunit=%s)", floor, adunit.id);
    }
}
