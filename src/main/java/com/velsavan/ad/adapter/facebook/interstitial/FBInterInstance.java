/*
 * Wraps an Audience Network interstitial as a mediation ad instance that can load either through a
 * plain request or from a server-to-server bid. For S2S loads, provideBidderToken supplies the SDK
 * bidder token, and after an auction win, loadAdWithS2SPayload loads the ad with the returned
 * payload and stores the winning price. The inner listener forwards SDK events to the base-class
 * lifecycle hooks. On impression, revenue and the stored burl are reported only when a winning
 * price was recorded.
 */
package com.velsavan.ad.adapter.facebook.interstitial;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AdInstanceS2SBurlHelper;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.protocol.S2SBidPayloadConsumer;
import com.velsavan.ad.model.protocol.S2SBidTokenProvider;

import java.util.Map;

public class FBInterInstance extends InterInstance implements S2SBidTokenProvider, S2SBidPayloadConsumer, ZMediationInfo {

    private final String TAG = "tortanixFBInterInstance";

    private InterstitialAd interstitialAd;
    private MyInterstitialAdListener fbAdListener = new MyInterstitialAdListener();
    /**
     * Winning price of the last S2S load. A value of 0 marks a plain load and suppresses revenue
     * reporting and burl firing on impression.
     */
    private double s2sWinnerPrice = 0;
    /**
     * Set only by loadAdWithS2SPayload and cleared by cacheImpl. It decides whether
     * getMediationInfo exposes this object.
     */
    private boolean hasUnifiedS2SBid = false;

    public FBInterInstance(Adunit adunit, AdInstanceListener instanceListener, AdunitGroup grp) {
        super(adunit, instanceListener, grp);
    }

    @Override
    public boolean cacheImpl() {
        // A plain load first clears price, flag and burl, so values from an earlier bid are not
        // reported for this ad.
        s2sWinnerPrice = 0;
        hasUnifiedS2SBid = false;
        AdInstanceS2SBurlHelper.clearBurl(this);
        interstitialAd = new InterstitialAd(AdManager.getInstance().getContext(), adunit.id);
        // Returns true as soon as the load starts. Success or failure arrives later through
        // fbAdListener.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
        return true;
    }

    @Override
    public String s2sPartnerName() {
        return "facebook";
    }

    @Override
    public void provideBidderToken(long tmo, S2SBidTokenProvider.BidTokenCallback callback) {
        // The token is read synchronously, and the callback is invoked exactly once on this
        // thread, either with the token or with a failure.
        String token = BidderTokenProvider.getBidderToken(AdManager.getInstance().getActivity());
        if (TextUtils.isEmpty(token)) {
            callback.onTokenFailed("facebook bidder token is empty");
            return;
        }
        callback.onTokenReady(token);
    }

    @Override
    public void loadAdWithS2SPayload(String payload, double winnerPrice, Map<String, Object> extras) {
        // The price and flag are stored before loading, so they are already set when the
        // impression callback reads them.
        s2sWinnerPrice = winnerPrice;
        hasUnifiedS2SBid = true;
        interstitialAd = new InterstitialAd(AdManager.getInstance().getContext(), adunit.id);
        // withBid hands the auction payload to the SDK in place of a plain load.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                .withAdListener(fbAdListener)
                .withBid(payload)
                .build());
    }

    @Override
    public boolean isReady() {
        // Requires a loaded ad that the SDK has not invalidated, and that the base class also
        // reports ready.
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        boolean res = interstitialAd.show();
        return res;
    }

    @Override
    public void releaseAd(){
        if (interstitialAd != null){
            interstitialAd.destroy();
            interstitialAd = null;
        }
        s2sWinnerPrice = 0;
        AdInstanceS2SBurlHelper.clearBurl(this);
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // Only instances loaded from an S2S bid expose mediation details, and plain loads report
        // null.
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
        // Divides the stored price by 1000. For example, 2.5 gives 0.0025, and 0 gives 0.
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

    class MyInterstitialAdListener implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            onAdOpened();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // The ad is destroyed on dismissal, so isReady turns false and a new load is needed
            // before the next show.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            onAdClosed();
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
            FBInterInstance.this.onAdClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Fires only for S2S loads with a positive price. It reports the same divided value as
            // getRevenue and fires the burl with the undivided price.
            if (s2sWinnerPrice > 0) {
                onAdRevenuePaid(s2sWinnerPrice / 1000.0);
                AdInstanceS2SBurlHelper.fireBurl(FBInterInstance.this, s2sWinnerPrice);
            }
        }
    }
}
