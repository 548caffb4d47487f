// Stand-in for the ironSource SDK's demand-only ad API (IronSource): loads of an instance fill after a
// post to the main looper (unless a test made it fail, see adstandin.AdFill) and are reported to the
// one listener of the format; showing a loaded instance opens it, then after AdFill.SHOW_MILLIS rewards
// (rewarded video) and closes it. No ad server is reached.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import adstandin.AdFill;

public class IronSource {
    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> readyRewardedVideos = Collections.synchronizedSet(new HashSet<>());
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    private IronSource() {}

    /** The user's GDPR consent; the real SDK sends it with its ad requests, none are made here. */
    public static void setConsent(boolean consent) {
    }

    private static IronSourceError noAds() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        AdFill.load(instanceId, () -> {
            readyInterstitials.add(instanceId);
            if (interstitialListener != null) interstitialListener.onInterstitialAdReady(instanceId);
        }, () -> {
            if (interstitialListener != null) interstitialListener.onInterstitialAdLoadFailed(instanceId, noAds());
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        AdFill.post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) return;
            if (!readyInterstitials.remove(instanceId)) {
                listener.onInterstitialAdShowFailed(instanceId, noAds());
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            AdFill.afterShow(() -> listener.onInterstitialAdClosed(instanceId));
        });
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        AdFill.load(instanceId, () -> {
            readyRewardedVideos.add(instanceId);
            if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        }, () -> {
            if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noAds());
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        AdFill.post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (listener == null) return;
            if (!readyRewardedVideos.remove(instanceId)) {
                listener.onRewardedVideoAdShowFailed(instanceId, noAds());
                return;
            }
            listener.onRewardedVideoAdOpened(instanceId);
            AdFill.afterShow(() -> {
                listener.onRewardedVideoAdRewarded(instanceId);
                listener.onRewardedVideoAdClosed(instanceId);
            });
        });
    }
}
