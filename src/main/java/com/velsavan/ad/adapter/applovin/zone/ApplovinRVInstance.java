/*
 * Loads and shows an AppLovin incentivized interstitial for the zone whose id is the ad unit id,
 * using the shared SDK from PartnerInstanceApplovin. cacheImpl starts an asynchronous preload and
 * keeps the received ad, which showImpl then displays. Reward, open, close and click callbacks
 * reach the RVInstance hooks only when the ad's zone id matches this ad unit; events from other
 * zones are just logged. releaseAd drops the stored ad, so a new load is needed before the next
 * show.
 */
package com.velsavan.ad.adapter.applovin.zone;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;

public class ApplovinRVInstance extends RVInstance {
    /**
     * Created once in the constructor for this zone and reused across loads and shows.
     */
    AppLovinIncentivizedInterstitial alRewardedVideoAd;
    /**
     * Last ad received for this zone; it is null until a matching load arrives and after
     * releaseAd.
     */
    private AppLovinAd rewardedVideoAd;

    public ApplovinRVInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
        alRewardedVideoAd = AppLovinIncentivizedInterstitial.create(adunit.id, PartnerInstanceApplovin.getALSdk());
    }

    @Override
    public boolean isReady() {
        // All three must hold; a ready SDK object alone is not enough without a stored ad.
        return alRewardedVideoAd.isAdReadyToDisplay() && rewardedVideoAd != null && super.isReady();
    }

    @Override
    public boolean cacheImpl() {
        // The return of true only means the request was sent. An ad for another zone is logged and
        // dropped without reporting success or failure, so that load never completes.
        alRewardedVideoAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                if (!appLovinAd.getZoneId().equals(adunit.id)) {
                    LogTool.w("tortanix", "applovin ad zoneId: " + appLovinAd.getZoneId() + " loaded ");
                    return;
                }
                rewardedVideoAd = appLovinAd;
                onAdLoadSucceed();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onAdLoadFailed("[ApppLovin] Interstitial ad failed to load. Error : " + ApplovinErrorUtil.getErrorMessage(errorCode));
            }
        });
        return true;
    }

    @Override
    public boolean showImpl() {
        // Shows the ad kept by cacheImpl. The null argument supplies no video playback listener.
        alRewardedVideoAd.show(rewardedVideoAd, AdManager.getInstance().getActivity(), new AppLovinAdRewardListener() {
            @Override
            public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
                // A reward counts only when the zone matches; over-quota, rejected and
                // failed-validation outcomes are only logged and never call onAdRewarded.
                if (ad.getZoneId().equals(adunit.id)) {
                    onAdRewarded();
                }
                else {
                    LogTool.w("tortanix", "userRewardVerified:" + ad.toString());
                }
            }

            @Override
            public void userOverQuota(AppLovinAd ad, Map<String, String> response) {
                LogTool.e("tortanix", "[Applovin] RV failed userOverQuota" + ad.getZoneId());
            }

            @Override
            public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {
                LogTool.e("tortanix", "[Applovin] RV failed userRewardRejected" + ad.getZoneId());
            }

            @Override
            public void validationRequestFailed(AppLovinAd ad, int responseCode) {
                LogTool.e("tortanix", "[Applovin] RV failed validationRequestFailed" + ad.getZoneId());
            }
        }, null, new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if (ad.getZoneId().equals(adunit.id)) {
                    onAdOpened();
                } else {
                    LogTool.w("tortanix", "Callback instance: " + ad.getZoneId() + " is not this instance: " + adunit.id);
                }
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (ad.getZoneId().equals(adunit.id)) {
                    onAdClosed();
                } else {
                    LogTool.w("tortanix", "Callback instance: " + ad.getZoneId() + " is not this instance: " + adunit.id);
                }
            }
        }, new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if (ad.getZoneId().equals(adunit.id)) {
                    onAdClicked();
                } else {
                    LogTool.w("tortanix", "Callback instance: " + ad.getZoneId() + " is not this instance: " + adunit.id);
                }
            }
        });
        return true;
    }

    @Override
    public void releaseAd() {
        // Only the ad reference is cleared, which makes isReady false; the incentivized
        // interstitial object stays for the next preload.
        if (rewardedVideoAd != null) {
            rewardedVideoAd = null;
        }
    }
}
