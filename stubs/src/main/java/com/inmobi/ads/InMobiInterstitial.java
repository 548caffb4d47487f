// Stand-in for the InMobi SDK's full-screen ad (interstitial or rewarded placement): load fills after
// a post to the main looper (unless a test made it fail, see adstandin.AdFill); show displays the
// loaded ad once, then after AdFill.SHOW_MILLIS unlocks its rewards and dismisses it.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

import adstandin.AdFill;

public class InMobiInterstitial {
    private final String placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = String.valueOf(placementId);
        this.listener = listener;
    }

    public void load() {
        AdFill.load(placementId, () -> {
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        }, () -> listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill")));
    }

    public void show() {
        AdFill.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(this);
                return;
            }
            ready = false;
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this, new AdMetaInfo());
            AdFill.afterShow(() -> {
                Map<Object, Object> rewards = new HashMap<>();
                rewards.put("reward", 1);
                listener.onRewardsUnlocked(this, rewards);
                listener.onAdDismissed(this);
            });
        });
    }
}
