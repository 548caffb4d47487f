// Stand-in for the Mintegral SDK's interstitial listener.
package com.mbridge.msdk.newinterstitial.out;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * This stub has fewer callbacks than the real listener, which also reports clicks and video
 * completion.
 */
public interface NewInterstitialListener {
    void onResourceLoadSuccess(MBridgeIds ids);

    void onResourceLoadFail(MBridgeIds ids, String message);

    void onAdShow(MBridgeIds ids);

    void onShowFail(MBridgeIds ids, String message);

    void onAdClose(MBridgeIds ids, RewardInfo rewardInfo);
}
