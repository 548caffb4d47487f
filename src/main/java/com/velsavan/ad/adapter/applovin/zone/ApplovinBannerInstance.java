/*
 * Wraps an AppLovinAdView of the standard banner size as a banner instance. The view is created
 * lazily on the UI thread and reused by later caches. Its load and click callbacks feed the base
 * class events, and releaseAd drops it so the next cache builds a fresh one.
 */
package com.velsavan.ad.adapter.applovin.zone;

import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

/**
 * Banner on AppLovin's zone-based ad view. The ad unit id is used as the zone id.
 */
public class ApplovinBannerInstance extends BannerInstance {
    private AppLovinAdView adView;

    public ApplovinBannerInstance(Adunit adunit, AdInstanceListener adInstanceListener) {
        super(adunit, adInstanceListener);
    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public float getBannerHeight() {
        // The view's laid-out height in pixels. It is 0 when there is no view, and also 0 before
        // the view has been laid out.
        return adView == null ? 0 : adView.getHeight();
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(() -> {
            // The view and its listeners are built only once per instance. Repeat caches just call
            // loadNextAd on the same view until releaseAd clears the field.
            if (adView == null) {
                adView = new AppLovinAdView(AppLovinAdSize.BANNER, adunit.id, AdManager.getInstance().getActivity());
                adView.setAdLoadListener(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        onAdLoadSucceed();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        // The numeric code goes through ApplovinErrorUtil, so the failure message
                        // carries readable text.
                        onAdLoadFailed("[AppLovin] Banner ad failed to load. Error : " + ApplovinErrorUtil.getErrorMessage(errorCode));
                    }
                });
                adView.setAdClickListener(ad -> onAdClicked());
            }
            adView.loadNextAd();
        });
        return true;
    }

    @Override
    public void releaseAd() {
        // The field is cleared at once, so getBanner returns null straight away. destroy is queued
        // through the view's post instead of being called directly.
        AppLovinAdView view = adView;
        adView = null;
        if (view != null) {
            view.post(view::destroy);
        }
    }
}
