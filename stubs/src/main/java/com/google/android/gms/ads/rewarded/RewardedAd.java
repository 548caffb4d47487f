// Stand-in for the Google Mobile Ads SDK's rewarded ad (behaviour in FullScreenAd): the reward is
// earned when the ad has played, before it is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(adUnitId, request, callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(activity, () -> rewardListener.onUserEarnedReward(new RewardItem()));
    }
}
