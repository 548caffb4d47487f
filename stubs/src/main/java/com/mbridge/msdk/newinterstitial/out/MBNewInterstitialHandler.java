// Stand-in for the Mintegral SDK's interstitial (behaviour in com.mbridge.msdk.out.FullScreenHandler).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.FullScreenHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBNewInterstitialHandler extends FullScreenHandler {
    private NewInterstitialListener listener;

    /**
     * The context goes unused in this stub, unlike the real handler.
     */
    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded(MBridgeIds ids) {
        if (listener != null) listener.onResourceLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(MBridgeIds ids, String message) {
        if (listener != null) listener.onResourceLoadFail(ids, message);
    }

    @Override
    protected void shown(MBridgeIds ids) {
        if (listener != null) listener.onAdShow(ids);
    }

    @Override
    protected void showFailed(MBridgeIds ids, String message) {
        if (listener != null) listener.onShowFail(ids, message);
    }

    @Override
    protected void closed(MBridgeIds ids, RewardInfo rewardInfo) {
        if (listener != null) listener.onAdClose(ids, rewardInfo);
    }
}
