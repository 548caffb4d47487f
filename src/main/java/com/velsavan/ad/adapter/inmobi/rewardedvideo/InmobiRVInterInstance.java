/*
 * Wraps one InMobi rewarded ad as the framework's RVInstance, using the SDK's interstitial class.
 * cacheImpl builds and loads the ad with a listener that maps SDK events onto base-class
 * callbacks, including unlocked rewards to onAdRewarded. showImpl posts show() to the current
 * activity's UI thread, and releaseAd drops the reference. showImpl depends on the ad object that
 * cacheImpl stores.
 */
package com.velsavan.ad.adapter.inmobi.rewardedvideo;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;

public class InmobiRVInterInstance extends RVInstance {
    private InMobiInterstitial rewardedVideoAd;

    public InmobiRVInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
    }

    @Override
    public boolean cacheImpl() {
        // adunit.id must parse as a long; otherwise Long.valueOf throws before any load is
        // requested.
        rewardedVideoAd = new InMobiInterstitial(AdManager.getInstance().getContext(), Long.valueOf(adunit.id), new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
                onAdLoadSucceed();
            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
                InmobiRVInterInstance.this.onAdLoadFailed(status.getMessage());
            }

            @Override
            public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                onAdClosed();
            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                onAdOpenFailed("unknown");
            }

            // The opened event is raised here, once the ad is displayed, rather than from
            // onAdWillDisplay as in the interstitial adapter.
            @Override
            public void onAdDisplayed(InMobiInterstitial inMobiInterstitial, AdMetaInfo adMetaInfo) {
                onAdOpened();
            }

            // Only the SDK listener's default behaviour runs here; nothing is forwarded to the
            // base class.
            @Override
            public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                super.onAdWillDisplay(inMobiInterstitial);
            }

            // The reward map from the SDK is not read, so onAdRewarded carries no reward details.
            @Override
            public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                onAdRewarded();
            }

            @Override
            public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
                InmobiRVInterInstance.this.onAdClicked();
            }
        });
        rewardedVideoAd.load();
        // Returns true once loading has been requested; the result comes later through the
        // listener above.
        return true;
    }

    @Override
    public boolean showImpl() {
        AdManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An exception from show(), including a null ad before cacheImpl or after
                // releaseAd, becomes onAdOpenFailed with the exception's message.
                try {
                    rewardedVideoAd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });
        // true only confirms the show was posted to the UI thread, not that the ad opened.
        return true;
    }

    @Override
    public void releaseAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd = null;
        }
    }
}
