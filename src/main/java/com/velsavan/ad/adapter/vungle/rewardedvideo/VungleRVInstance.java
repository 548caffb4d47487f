/*
 * Wraps a Vungle RewardedAd for the RVInstance base class. Each cacheImpl creates a new ad on the
 * UI thread for the adunit id and sets a listener that turns load, start, end, play failure and
 * reward callbacks into base class events. It then starts the load. isReady adds Vungle's
 * canPlayAd check, and showImpl plays the ad on the current activity.
 */
package com.velsavan.ad.adapter.vungle.rewardedvideo;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Rewarded video over a Vungle RewardedAd for the adunit's placement; each load builds a new ad.
 */
public class VungleRVInstance extends RVInstance {
    private RewardedAd rewardedAd;

    public VungleRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new ad replaces the field on every load, and later readiness and show
                    // calls use it.
                    rewardedAd = new RewardedAd(AdManager.getInstance().getActivity(), adunit.id, new AdConfig());
                    rewardedAd.setAdListener(new RewardedAdListener() {
                        @Override
                        public void onAdLoaded(BaseAd baseAd) {
                            onAdLoadSucceed();
                        }

                        @Override
                        public void onAdFailedToLoad(BaseAd baseAd, VungleError error) {
                            // The message combines code and text: for example, code 6 with text
                            // "x" gives "6: x".
                            onAdLoadFailed(error.getCode() + ": " + error.getLocalizedMessage());
                        }

                        @Override
                        public void onAdStart(BaseAd baseAd) {
                            // Start of play is what the base class counts as opened; impressions
                            // forward nothing.
                            onAdOpened();
                        }

                        @Override
                        public void onAdImpression(BaseAd baseAd) {

                        }

                        @Override
                        public void onAdEnd(BaseAd baseAd) {
                            // The end of play is reported as the close.
                            onAdClosed();
                        }

                        @Override
                        public void onAdFailedToPlay(BaseAd baseAd, VungleError error) {
                            onAdOpenFailed(error.getLocalizedMessage());
                        }

                        @Override
                        public void onAdRewarded(BaseAd baseAd) {
                            // The call is qualified because this listener's own
                            // onAdRewarded(BaseAd) hides the outer no-argument method of the same
                            // name.
                            VungleRVInstance.this.onAdRewarded();
                        }
                    });
                    // Passing null gives load no ad markup.
                    rewardedAd.load(null);
                } catch (Exception e) {
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        // Also needs Vungle to confirm the loaded ad can still be played.
        return super.isReady() && rewardedAd != null && rewardedAd.canPlayAd();
    }

    @Override
    public boolean showImpl() {
        if (rewardedAd == null) {
            // Null before any load job has run or after releaseAd, so the show is refused.
            return false;
        }
        runOnUiThread(() -> rewardedAd.play(AdManager.getInstance().getActivity()));
        return true;
    }

    @Override
    public void releaseAd() {
        // Drops the reference only; a later cacheImpl creates a fresh ad.
        rewardedAd = null;
    }
}
