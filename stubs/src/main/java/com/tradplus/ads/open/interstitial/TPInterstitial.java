// Stand-in for the TradPlus SDK's interstitial (behaviour in TPFullScreenAd).
package com.tradplus.ads.open.interstitial;

import android.content.Context;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TPFullScreenAd;

/**
 * This stub never reports clicks or video errors, while the real SDK calls onAdClicked and
 * onAdVideoError when they happen.
 */
public class TPInterstitial extends TPFullScreenAd {
    private InterstitialAdListener listener;

    public TPInterstitial(Context context, String placementId) {
        super(placementId, "Interstitial");
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded(TPAdInfo info) {
        if (listener != null) listener.onAdLoaded(info);
    }

    @Override
    protected void failed(TPAdError error) {
        if (listener != null) listener.onAdFailed(error);
    }

    @Override
    protected void videoStart(TPAdInfo info) {
        if (listener != null) listener.onAdVideoStart(info);
    }

    @Override
    protected void impression(TPAdInfo info) {
        if (listener != null) listener.onAdImpression(info);
    }

    @Override
    protected void ended(TPAdInfo info) {
        if (listener != null) listener.onAdVideoEnd(info);
    }

    @Override
    protected void closed(TPAdInfo info) {
        if (listener != null) listener.onAdClosed(info);
    }
}
