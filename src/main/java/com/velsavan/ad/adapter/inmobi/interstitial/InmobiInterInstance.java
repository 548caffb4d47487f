/*
 * Wraps one InMobi interstitial as the framework's InterInstance. cacheImpl builds the SDK ad with
 * a listener that forwards each SDK event to the matching base-class callback, then starts
 * loading. showImpl posts show() to the current activity's UI thread, and releaseAd drops the
 * reference. cacheImpl has to run before showImpl, because showImpl uses the ad object that
 * cacheImpl stores.
 */
package com.velsavan.ad.adapter.inmobi.interstitial;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;

public class InmobiInterInstance extends InterInstance {
    private InMobiInterstitial interstitialAd;

    public InmobiInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
    }

    @Override
    public boolean cacheImpl() {
        // The ad unit id string is parsed as a long placement id, so a non-numeric id makes
        // Long.valueOf throw NumberFormatException before any load starts.
        interstitialAd = new InMobiInterstitial(AdManager.getInstance().getContext(), Long.valueOf(adunit.id), new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
                onAdLoadSucceed();
            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
                InmobiInterInstance.this.onAdLoadFailed(status.getMessage());
            }

            @Override
            public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
                InmobiInterInstance.this.onAdClicked();
            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial ad) {
                onAdOpened();
            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial ad) {
                // The SDK gives no reason for a display failure, so a fixed message is passed on.
                onAdOpenFailed("unknown");
            }

            @Override
            public void onAdDismissed(InMobiInterstitial ad) {
                onAdClosed();
            }
        });
        interstitialAd.load();
        // true only means the load was requested; the outcome arrives later through
        // onAdLoadSucceed or onAdLoadFailed.
        return true;
    }

    @Override
    public boolean showImpl() {
        AdManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception from show() is reported as an open failure instead of escaping on
                // the UI thread. This includes a null ad when cacheImpl has not run or releaseAd
                // has cleared it.
                try {
                    interstitialAd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });
        // Returns true as soon as the show is posted, before it runs; a failure comes back later
        // through onAdOpenFailed.
        return true;
    }

    @Override
    public void releaseAd() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
