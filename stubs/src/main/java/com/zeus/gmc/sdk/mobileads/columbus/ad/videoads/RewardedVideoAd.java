// Stand-in for the Columbus SDK's rewarded video, loaded as in ColumbusAd: show plays the loaded ad
// once (impression), then after AdFill.SHOW_MILLIS completes the video and closes it.
package com.zeus.gmc.sdk.mobileads.columbus.ad.videoads;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.columbus.ad.ColumbusAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

import adstandin.AdFill;

public class RewardedVideoAd extends ColumbusAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAdWithBid(String adm) {
        load(adm, () -> {
            if (listener != null) listener.onAdLoaded();
        }, (code, message) -> {
            if (listener != null) listener.onError(new NativeAdError(code, message));
        });
    }

    public void show() {
        if (!takeLoaded()) return;
        AdFill.post(() -> {
            if (destroyed || listener == null) return;
            listener.onLoggingImpression();
            AdFill.afterShow(() -> {
                if (destroyed || listener == null) return;
                listener.onRewardedVideoCompleted();
                listener.onAdClosed();
            });
        });
    }
}
