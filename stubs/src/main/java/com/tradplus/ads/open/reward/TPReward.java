// Stand-in for the TradPlus SDK's rewarded ad (behaviour in TPFullScreenAd): rewards when the video
// has played to its end.
package com.tradplus.ads.open.reward;

import android.content.Context;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TPFullScreenAd;

/**
 * This stub never reports clicks or video errors, while the real SDK calls onAdClicked and
 * onAdVideoError when they happen.
 */
public class TPReward extends TPFullScreenAd {
    private RewardAdListener listener;

    public TPReward(Context context, String placementId) {
        super(placementId, "RewardedVideo");
    }

    public void setAdListener(RewardAdListener listener) {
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
        if (listener != null) {
            listener.onAdVideoEnd(info);
            listener.onAdReward(info);
        }
    }

    @Override
    protected void closed(TPAdInfo info) {
        if (listener != null) listener.onAdClosed(info);
    }
}
