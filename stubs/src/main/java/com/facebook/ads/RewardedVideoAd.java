// Stand-in for the Facebook Audience Network rewarded video (behaviour in FullScreenAd): the video
// completes, then closes.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    void displayed(RewardedVideoAdListener listener) {
    }

    @Override
    void ended(RewardedVideoAdListener listener) {
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }
}
