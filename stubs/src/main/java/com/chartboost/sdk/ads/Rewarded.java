// Stand-in for the Chartboost SDK's rewarded ad (behaviour in ChartboostAd): the reward is earned
// when the ad has played, before it is dismissed.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends ChartboostAd {
    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(location, callback);
        this.callback = callback;
    }

    @Override
    void ended(String location) {
        callback.onRewardEarned(new RewardEvent(location));
    }
}
