// Part of the Chartboost stand-in (no SDK class of this name): what Interstitial and Rewarded share.
// cache fills after a post to the main looper (unless a test made it fail, see adstandin.AdFill);
// show plays the cached ad once: requested, shown, impression, then after AdFill.SHOW_MILLIS the reward
// (if any) and the dismissal.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.events.CBError;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import adstandin.AdFill;

abstract class ChartboostAd {
    private final String location;
    private final DismissibleAdCallback callback;
    private boolean cached;

    ChartboostAd(String location, DismissibleAdCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    public void cache() {
        AdFill.load(location, () -> {
            cached = true;
            callback.onAdLoaded(new CacheEvent(location), null);
        }, () -> callback.onAdLoaded(new CacheEvent(location), new CacheError(CBError.Code.NO_AD_FOUND)));
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        AdFill.post(() -> {
            ShowEvent event = new ShowEvent(location);
            callback.onAdRequestedToShow(event);
            if (!cached) {
                callback.onAdShown(event, new ShowError(CBError.Code.NO_CACHED_AD));
                return;
            }
            cached = false;
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(location));
            AdFill.afterShow(() -> {
                ended(location);
                callback.onAdDismiss(new DismissEvent(location));
            });
        });
    }

    void ended(String location) {
    }
}
