/*
 * Adapts a Chartboost Interstitial to the manager's interstitial instance. The constructor
 * registers one callback that maps Chartboost's cache, show, click and dismiss events to the base
 * class events. cacheImpl and showImpl just call cache and show on that same object, and isReady
 * also asks Chartboost whether an ad is cached.
 */
package com.velsavan.ad.adapter.chartboost.interstitial;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ExpirationEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * One Chartboost Interstitial is built in the constructor and reused for every cache and show.
 */
public class ChartboostInterInstance extends InterInstance {
    /**
     * Created once in the constructor. releaseAd leaves it in place, so the object survives for
     * later caches.
     */
    Interstitial interstitial;

    public ChartboostInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        super(adunit, listener, group);
        // The third constructor argument is passed as null.
        interstitial = new Interstitial(adunit.id, new InterstitialCallback() {
            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                onAdClosed();
            }

            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                // Chartboost reports success and failure through the same callback, and a non-null
                // error is what marks the failure. The error's toString becomes the failure
                // message.
                if (cacheError != null) {
                    onAdLoadFailed(cacheError.toString());
                } else {
                    onAdLoadSucceed();
                }
            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                ChartboostInterInstance.this.onAdClicked();
            }

            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError) {
                // A non-null show error turns into an open failure. Only an error-free show counts
                // as opened.
                if (showError != null) {
                    onAdOpenFailed(showError.toString());
                } else {
                    onAdOpened();
                }
            }

            // Expiry, show requests and impressions are not reported to the manager. A cache that
            // has expired shows up only through isCached in isReady.
            @Override
            public void onAdExpired(ExpirationEvent expirationEvent) {

            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {

            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {

            }
        }, null);
    }

    /**
     * Nothing is freed, because the same Interstitial is reused for the next cache.
     */
    @Override
    public void releaseAd() {

    }

    @Override
    public boolean cacheImpl() {
        interstitial.cache();
        return true;
    }

    @Override
    public boolean isReady() {
        // The base class must be ready and Chartboost must also report a cached ad.
        return super.isReady() && interstitial != null && interstitial.isCached();
    }

    @Override
    public boolean showImpl() {
        interstitial.show();
        return true;
    }
}
