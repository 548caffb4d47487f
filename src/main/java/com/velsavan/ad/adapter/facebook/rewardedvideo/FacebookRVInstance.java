/*
 * Wraps an Audience Network rewarded video as a mediation ad instance that can load through a
 * plain request or from a server-to-server bid. provideBidderToken supplies the SDK bidder token
 * for the auction, and loadAdWithS2SPayload loads the won payload and keeps the winning price for
 * revenue reporting. SDK load, click, impression, reward and close events reach the base-class
 * hooks through MyRVAdListener. Opening is reported from showImpl itself, through a posted task,
 * because the listener has no display callback.
 */
package com.velsavan.ad.adapter.facebook.rewardedvideo;

import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AdInstanceS2SBurlHelper;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.protocol.S2SBidPayloadConsumer;
import com.velsavan.ad.model.protocol.S2SBidTokenProvider;

import java.util.Map;

public class FacebookRVInstance extends RVInstance implements S2SBidTokenProvider, S2SBidPayloadConsumer, ZMediationInfo {

    private RewardedVideoAd rewardedVideoAd;
    private MyRVAdListener fbAdListener = new MyRVAdListener();
    /**
     * Winning price of the last S2S load. A value of 0 means a plain load, so the impression
     * reports no revenue and fires no burl.
     */
    private double s2sWinnerPrice = 0;
    /**
     * Set by loadAdWithS2SPayload and cleared by cacheImpl. It gates what getMediationInfo
     * returns.
     */
    private boolean hasUnifiedS2SBid = false;

    public FacebookRVInstance(Adunit adunit, AdInstanceListener instanceListener, AdunitGroup grp) {
        super(adunit, instanceListener, grp);
    }

    @Override
    public boolean cacheImpl() {
        // Clears earlier bid state before a plain load, so a stale price or burl is not attributed
        // to this ad.
        s2sWinnerPrice = 0;
        hasUnifiedS2SBid = false;
        AdInstanceS2SBurlHelper.clearBurl(this);
        rewardedVideoAd = new RewardedVideoAd(AdManager.getInstance().getContext(), adunit.id);
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
        // Returns once the load has started, and the result comes later through fbAdListener.
        return true;
    }

    @Override
    public String s2sPartnerName() {
        return "facebook";
    }

    @Override
    public void provideBidderToken(long tmo, S2SBidTokenProvider.BidTokenCallback callback) {
        // Fetched synchronously, and the callback runs exactly once on this thread, either with
        // the token or with a failure.
        String token = BidderTokenProvider.getBidderToken(AdManager.getInstance().getActivity());
        if (TextUtils.isEmpty(token)) {
            callback.onTokenFailed("facebook bidder token is empty");
            return;
        }
        callback.onTokenReady(token);
    }

    @Override
    public void loadAdWithS2SPayload(String payload, double winnerPrice, Map<String, Object> extras) {
        // Stored before loading so the impression callback can read the price.
        s2sWinnerPrice = winnerPrice;
        hasUnifiedS2SBid = true;
        rewardedVideoAd = new RewardedVideoAd(AdManager.getInstance().getContext(), adunit.id);
        // withBid hands the auction payload to the SDK in place of a plain load.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(fbAdListener)
                .withBid(payload)
                .build());
    }

    @Override
    public boolean isReady() {
        // Requires a loaded, non-invalidated ad that the base class also reports ready.
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        boolean result = rewardedVideoAd.show();
        // new Handler() binds to the calling thread's Looper, so the caller must run on a Looper
        // thread. The open or open-failed report therefore runs after showImpl has returned, on
        // that same thread.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    onAdOpened();
                } else {
                    onAdOpenFailed("show_impl_false");
                }
            }
        });
        return result;
    }


    @Override
    public void releaseAd(){
        if (rewardedVideoAd != null){
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        s2sWinnerPrice = 0;
        AdInstanceS2SBurlHelper.clearBurl(this);
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // Plain loads return null, and only S2S-loaded instances expose mediation details.
        return hasUnifiedS2SBid ? this : null;
    }

    @Override
    public String getProvider() {
        return "facebook";
    }

    @Override
    public String getNetworkName() {
        return "facebook";
    }

    @Override
    public String getNetworkPlacementId() {
        return adunit.id;
    }

    @Override
    public String getAdFormat() {
        return getAdType();
    }

    @Override
    public double getRevenue() {
        // Divides the stored price by 1000. For example, 4.0 gives 0.004, and 0 gives 0.
        return s2sWinnerPrice > 0 ? s2sWinnerPrice / 1000.0 : 0;
    }

    @Override
    public String getAdPlatform() {
        return "facebook";
    }

    @Override
    public String getWaterfallName() {
        return null;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    class MyRVAdListener implements RewardedVideoAdListener {

        @Override
        public void onRewardedVideoCompleted() {
            // Completion grants the reward, and closing is reported separately by
            // onRewardedVideoClosed.
            onAdRewarded();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            onAdLoadFailed(error.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            onAdLoadSucceed();
        }

        @Override
        public void onAdClicked(Ad ad) {
            FacebookRVInstance.this.onAdClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Fires only for S2S loads with a positive price. It reports price/1000 as revenue and
            // fires the burl with the undivided price.
            if (s2sWinnerPrice > 0) {
                onAdRevenuePaid(s2sWinnerPrice / 1000.0);
                AdInstanceS2SBurlHelper.fireBurl(FacebookRVInstance.this, s2sWinnerPrice);
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            // Unlike the interstitial, the ad object is not destroyed here, so it is left for
            // releaseAd or the next load to replace.
            onAdClosed();
        }
    }
}
