// Part of the AppLovin MAX stand-in (no SDK class of this name): what MaxInterstitialAd,
// MaxRewardedAd and MaxAppOpenAd share. loadAd delivers an ad after a post to the main looper, or
// "No Fill" when a test asked for it (AdFill.failNextLoad). showAd displays the ad and pays its
// revenue, then, after another post, ends it (the rewarded ad rewards first) and hides it.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

import adstandin.AdFill;

public abstract class MaxFullscreenAd {
    static final int NO_FILL = 204;
    static final int AD_NOT_READY = -24;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        main.post(() -> {
            if (AdFill.takeLoadFailure(adUnitId)) {
                loadedAd = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No Fill"));
                return;
            }
            loadedAd = new MaxAd(adUnitId, format, null, AdFill.revenueFor(adUnitId), format.getSize(), null);
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /** Drops the loaded ad and the listeners, so no later callback reaches the old owner. */
    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        final MaxAd loaded = loadedAd;
        loadedAd = null;
        main.post(() -> {
            if (loaded == null) {
                if (listener != null) {
                    listener.onAdDisplayFailed(new MaxAd(adUnitId, format, placement, 0, format.getSize(), null),
                            new MaxError(AD_NOT_READY, "Ad not ready"));
                }
                return;
            }
            MaxAd shown = new MaxAd(adUnitId, format, placement, loaded.getRevenue(), loaded.getSize(), null);
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            main.post(() -> {
                onAdEnded(shown);
                if (listener != null) listener.onAdHidden(shown);
            });
        });
    }

    /** Called when the shown ad has played to its end, before it is hidden. */
    void onAdEnded(MaxAd ad) {
    }
}
