/*
 * Wraps a Vungle InterstitialAd for the InterInstance base class. Each cacheImpl builds a new ad
 * on the UI thread for the adunit id. It attaches a listener that maps load, start, end and play
 * failure to base class events, then starts the load. isReady also asks the ad whether it can
 * play, and showImpl plays it on the current activity from the UI thread.
 */
package com.velsavan.ad.adapter.vungle.interstitial;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Interstitial over a Vungle InterstitialAd for the adunit's placement; each load builds a new ad.
 */
public class VungleInterInstance extends InterInstance {
    private InterstitialAd interstitialAd;

    public VungleInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is replaced on every load, so isReady and showImpl use the newest
                    // ad.
                    interstitialAd = new InterstitialAd(AdManager.getInstance().getActivity(), adunit.id, new AdConfig());
                    interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onAdLoaded(BaseAd baseAd) {
                            onAdLoadSucceed();
                        }

                        @Override
                        public void onAdFailedToLoad(BaseAd baseAd, VungleError error) {
                            // Joins code and message: for example, code 6 with message "x" gives
                            // "6: x".
                            onAdLoadFailed(error.getCode() + ": " + error.getLocalizedMessage());
                        }

                        @Override
                        public void onAdStart(BaseAd baseAd) {
                            // The start of play counts as opened; onAdImpression below forwards
                            // nothing.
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
                    });
                    // Passing null gives load no ad markup.
                    interstitialAd.load(null);
                } catch (Exception e) {
                    // Exceptions while building or loading become a load failure.
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        // canPlayAd is Vungle's own check that the loaded ad can still be played.
        return super.isReady() && interstitialAd != null && interstitialAd.canPlayAd();
    }

    @Override
    public boolean showImpl() {
        if (interstitialAd == null) {
            // False when no load job has run yet or releaseAd cleared the ad.
            return false;
        }
        runOnUiThread(() -> interstitialAd.play(AdManager.getInstance().getActivity()));
        return true;
    }

    @Override
    public void releaseAd() {
        // Clears only the reference; the next cacheImpl builds a new ad.
        interstitialAd = null;
    }
}
