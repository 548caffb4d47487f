/*
 * Wraps the Google Mobile Ads app-open format as an AppOpenInstance. cacheImpl starts
 * AppOpenAd.load on the UI thread, and the shared load callback either stores the returned ad and
 * reports success or reports the SDK's failure message. isReady requires both a stored ad and the
 * base class's own readiness. showImpl attaches a full-screen callback and shows the ad on the
 * manager's activity, forwarding opened, closed and failed events. Dismissal and releaseAd clear
 * the stored ad, so a new load is needed before the next show.
 */
package com.velsavan.ad.adapter.admob.appopen;

import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AppOpenInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class AdmobAppOpenInstance extends AppOpenInstance {
    private AppOpenAd appOpenAd;
    /**
     * One callback object serves every load of this instance, and a successful load replaces
     * whatever ad was stored before.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

        @Override
        public void onAdLoaded(AppOpenAd ad) {
            AdmobAppOpenInstance.this.appOpenAd = ad;
            AdmobAppOpenInstance.this.onAdLoadSucceed();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            AdmobAppOpenInstance.this.onAdLoadFailed(loadAdError.getMessage());
        }
    };

    public AdmobAppOpenInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        // Returns true at once, meaning only that the request was scheduled; the real outcome
        // arrives later through loadCallback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                Bundle extras = new Bundle();
                extras.putString("npa", "0");
                // The request uses the application context of the manager's current activity and
                // the adunit id as the ad unit.
                AppOpenAd.load(AdManager.getInstance().getActivity().getApplication(), adunit.id, adRequestBuilder.build(), loadCallback);
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        // A stored ad is necessary but not sufficient; the base class can still veto, for example
        // on its own timing rules.
        return appOpenAd != null && super.isReady();
    }

    @Override
    public boolean showImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback is attached before show() so that every full-screen event
                    // reaches the base class hooks; if no ad is stored, the NullPointerException
                    // is caught below and reported as an open failure.
                    appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null so isReady() returns false.
                            appOpenAd = null;
                            onAdClosed();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            onAdOpenFailed(adError.getMessage());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            onAdOpened();
                        }
                    });
                    appOpenAd.show(AdManager.getInstance().getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });
        // True means only that the show was scheduled; success or failure is reported through the
        // callback or the catch block.
        return true;
    }

    @Override
    public void releaseAd() {
        if (appOpenAd != null) {
            appOpenAd = null;
        }
    }

    @Override
    public long getValidityPeriod() {
        // 4 × 3,600,000 ms = 14,400,000 ms, that is, a loaded ad is treated as valid for four
        // hours.
        return 4 * 3600_000l;
    }
}
