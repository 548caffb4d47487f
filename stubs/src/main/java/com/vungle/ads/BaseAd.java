// Stand-in for the Vungle SDK's full-screen ad base (BaseAd): load fills after a post to the main
// looper (unless a test made it fail, see adstandin.AdFill); play shows the loaded ad once: start and
// impression, then after AdFill.SHOW_MILLIS the reward (rewarded ads) and the end.
package com.vungle.ads;

import android.content.Context;

import adstandin.AdFill;

public abstract class BaseAd {
    private final String placementId;
    private BaseAdListener adListener;
    private boolean loaded;

    BaseAd(Context context, String placementId, AdConfig adConfig) {
        this.placementId = placementId;
    }

    void setListener(BaseAdListener listener) {
        this.adListener = listener;
    }

    public void load(String adMarkup) {
        AdFill.load(placementId, () -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded(this);
        }, () -> {
            if (adListener != null) adListener.onAdFailedToLoad(this, new VungleError(VungleError.NO_SERVE, "No ad available"));
        });
    }

    public Boolean canPlayAd() {
        return loaded;
    }

    public void play(Context context) {
        AdFill.post(() -> {
            BaseAdListener listener = adListener;
            if (listener == null) return;
            if (!loaded) {
                listener.onAdFailedToPlay(this, new VungleError(VungleError.AD_NOT_LOADED, "Ad is not loaded"));
                return;
            }
            loaded = false;
            listener.onAdStart(this);
            listener.onAdImpression(this);
            AdFill.afterShow(() -> {
                ended(listener);
                listener.onAdEnd(this);
            });
        });
    }

    void ended(BaseAdListener listener) {
    }
}
