// Part of the TradPlus stand-in (no SDK class of this name): what TPInterstitial and TPReward share.
// loadAd fills after a post to the main looper (unless a test made it fail, see adstandin.AdFill);
// showAd plays the loaded ad once: video start and impression, then after AdFill.SHOW_MILLIS the reward
// (rewarded ads), video end and close.
package com.tradplus.ads.open;

import android.app.Activity;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.UUID;

import adstandin.AdFill;

public abstract class TPFullScreenAd {
    private final String placementId;
    private final String format;
    private TPAdInfo ready;
    private boolean destroyed;

    protected TPFullScreenAd(String placementId, String format) {
        this.placementId = placementId;
        this.format = format;
    }

    public void loadAd() {
        AdFill.load(placementId, () -> {
            if (destroyed) return;
            ready = TPAdInfo.loaded(placementId, format);
            loaded(ready);
        }, () -> {
            if (!destroyed) failed(new TPAdError(TPAdError.NO_FILL, "no fill"));
        });
    }

    public boolean isReady() {
        return ready != null;
    }

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = ready;
        ready = null;
        if (info == null) return;
        AdFill.post(() -> {
            if (destroyed) return;
            info.impressionId = UUID.randomUUID().toString();
            videoStart(info);
            impression(info);
            AdFill.afterShow(() -> {
                if (destroyed) return;
                ended(info);
                closed(info);
            });
        });
    }

    public void onDestroy() {
        destroyed = true;
        ready = null;
    }

    protected abstract void loaded(TPAdInfo info);

    protected abstract void failed(TPAdError error);

    protected abstract void videoStart(TPAdInfo info);

    protected abstract void impression(TPAdInfo info);

    /** The video played to its end (a rewarded ad rewards here). */
    protected abstract void ended(TPAdInfo info);

    protected abstract void closed(TPAdInfo info);
}
