// Stand-in for the Columbus SDK's interstitial, loaded as in ColumbusAd: registerViewForInteraction
// shows the loaded ad once (impression), then after AdFill.SHOW_MILLIS closes it.
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.columbus.ad.ColumbusAd;

import adstandin.AdFill;

public class InterstitialAd extends ColumbusAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setAdEventListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAdWithBid(String adm) {
        load(adm, () -> {
            if (listener != null) listener.onAdLoaded();
        }, (code, message) -> {
            if (listener != null) listener.onAdError(new InterstitialAdError(code, message));
        });
    }

    public void registerViewForInteraction() {
        if (!takeLoaded()) return;
        AdFill.post(() -> {
            if (destroyed || listener == null) return;
            listener.onLoggingImpression();
            AdFill.afterShow(() -> {
                if (!destroyed && listener != null) listener.onAdClosed();
            });
        });
    }
}
