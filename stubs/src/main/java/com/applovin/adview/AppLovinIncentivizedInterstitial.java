// Stand-in for AppLovin's zone-based rewarded ad: preload delivers an ad for the zone after a post
// to the main looper (or fails when a test asked it to, see AdFill.failNextLoad); show displays
// it, verifies the reward and hides it, each step after a post.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

import adstandin.AdFill;

public class AppLovinIncentivizedInterstitial {
    private static final int NO_FILL = 204;

    private final String zoneId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public void preload(AppLovinAdLoadListener listener) {
        main.post(() -> {
            if (AdFill.takeLoadFailure(zoneId)) {
                loadedAd = null;
                if (listener != null) listener.failedToReceiveAd(NO_FILL);
                return;
            }
            loadedAd = new AppLovinAd(zoneId);
            if (listener != null) listener.adReceived(loadedAd);
        });
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    public void show(AppLovinAd ad, Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener videoPlaybackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        loadedAd = null;
        main.post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            main.post(() -> {
                if (rewardListener != null) rewardListener.userRewardVerified(ad, Collections.emptyMap());
                if (displayListener != null) displayListener.adHidden(ad);
            });
        });
    }
}
