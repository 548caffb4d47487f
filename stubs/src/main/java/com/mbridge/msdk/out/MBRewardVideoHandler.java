// Stand-in for the Mintegral SDK's rewarded video (behaviour in FullScreenHandler).
package com.mbridge.msdk.out;

import android.content.Context;

public class MBRewardVideoHandler extends FullScreenHandler {
    private RewardVideoListener listener;

    /**
     * The context goes unused in this stub, unlike the real handler.
     */
    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded(MBridgeIds ids) {
        if (listener != null) listener.onVideoLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(MBridgeIds ids, String message) {
        if (listener != null) listener.onVideoLoadFail(ids, message);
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
