// Stand-in for AppLovin MAX's native ad loader: loadAd renders a text-only ad into the given view
// after a post to the main looper (or "No Fill" when a test asked for it, see
// AdFill.failNextLoad); the ad's revenue is paid when the view is shown.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import adstandin.AdFill;

public class MaxNativeAdLoader {
    private static final int NO_FILL = 204;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd(MaxNativeAdView view) {
        main.post(() -> {
            if (destroyed) return;
            if (AdFill.takeLoadFailure(adUnitId)) {
                if (listener != null) listener.onNativeAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No Fill"));
                return;
            }
            MaxNativeAd nativeAd = new MaxNativeAd("AppLovin native ad", "Stand-in ad of unit " + adUnitId, "AppLovin", "Open");
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, null, AdFill.revenueFor(adUnitId),
                    MaxAdFormat.NATIVE.getSize(), nativeAd);
            view.render(nativeAd, () -> {
                if (!destroyed && revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            });
            if (listener != null) listener.onNativeAdLoaded(view, ad);
        });
    }

    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
    }
}
