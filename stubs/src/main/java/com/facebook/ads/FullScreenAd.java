// Part of the Facebook Audience Network stand-in (no SDK class of this name): what InterstitialAd and
// RewardedVideoAd share. loadAd fills after a post to the main looper (unless a test made it fail,
// see adstandin.AdFill); a load with a bid payload fills from the payload, and an empty payload is no
// fill. show displays the ad once and logs the impression, then after AdFill.SHOW_MILLIS ends it.
package com.facebook.ads;

import android.content.Context;

import adstandin.AdFill;

public abstract class FullScreenAd<L extends AdListener> implements Ad {
    private final String placementId;
    private L listener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    FullScreenAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        loaded = false;
        shown = false;
        AdFill.load(placementId, () -> {
            if (destroyed || listener == null) return;
            if (config.bid != null && config.bid.isEmpty()) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                return;
            }
            loaded = true;
            listener.onAdLoaded(this);
        }, () -> {
            if (!destroyed && listener != null) listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public boolean isAdInvalidated() {
        return shown || destroyed;
    }

    public boolean show() {
        if (!isAdLoaded() || shown) {
            return false;
        }
        shown = true;
        AdFill.post(() -> {
            if (destroyed || listener == null) return;
            displayed(listener);
            listener.onLoggingImpression(this);
            AdFill.afterShow(() -> {
                if (!destroyed && listener != null) ended(listener);
            });
        });
        return true;
    }

    abstract void displayed(L listener);

    abstract void ended(L listener);

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public class LoadConfigBuilder {
        private L listener;
        private String bid;

        public LoadConfigBuilder withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfigBuilder withBid(String bid) {
            this.bid = bid == null ? "" : bid;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener, bid);
        }
    }

    public class LoadAdConfig {
        final L listener;
        final String bid;

        LoadAdConfig(L listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
