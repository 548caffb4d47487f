/*
 * Interstitial on AppLovin zone ads. cacheImpl asks the shared AppLovin SDK's ad service for the
 * next ad of the zone and keeps the ad it receives. showImpl builds a fresh dialog whose display
 * and click listeners report open, close and click. releaseAd drops the stored ad.
 */
package com.velsavan.ad.adapter.applovin.zone;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Interstitial on AppLovin's zone-based ads. The ad unit id is used as the zone id.
 */
public class ApplovinInterInstance extends InterInstance {
    /**
     * The last ad received for the zone. It is set only by a successful load and cleared by
     * releaseAd.
     */
    private AppLovinAd interstitialAd;

    public ApplovinInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean isReady() {
        // Both checks must pass: the base class state and an ad actually held from a successful
        // load.
        return interstitialAd != null && super.isReady();
    }

    @Override
    public boolean cacheImpl() {
        // The request goes straight to the ad service without runOnUiThread. The true return only
        // means the request was sent.
        PartnerInstanceApplovin.getALSdk().getAdService().loadNextAdForZoneId(adunit.id, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd = ad;
                onAdLoadSucceed();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onAdLoadFailed("[AppLovin] Interstitial ad failed to load. Error : " + ApplovinErrorUtil.getErrorMessage(errorCode));
            }
        });
        return true;
    }

    @Override
    public boolean showImpl() {
        // A new dialog is made for each show, tied to the shared SDK and the manager's current
        // activity.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(PartnerInstanceApplovin.getALSdk(), AdManager.getInstance().getActivity());
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                onAdOpened();
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                onAdClosed();
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                onAdClicked();
            }
        });
        // The return value means the dialog was asked to show. Opened and closed are reported only
        // by the display listener.
        dialog.showAndRender(interstitialAd);
        return true;
    }

    @Override
    public void releaseAd() {
        // After release, isReady stays false until a new ad is received.
        interstitialAd = null;
    }
}
