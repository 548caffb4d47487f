// Part of the Google Mobile Ads stand-in (no SDK class of this name): what InterstitialAd, RewardedAd
// and AppOpenAd share. load fills after a post to the main looper (unless a test made it fail, see
// adstandin.AdFill, or the request's floor is above the unit's price); present shows the ad once:
// shown, impression and paid event, then after AdFill.SHOW_MILLIS the reward (if any) and the dismissal.
package com.google.android.gms.ads;

import android.app.Activity;

import java.util.function.Function;

import adstandin.AdFill;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    protected static <T extends FullScreenAd> void load(String adUnitId, AdRequest request,
                                                        AdLoadCallback<T> callback, Function<String, T> create) {
        AdFill.load(adUnitId, () -> {
            if (request.isBelowFloor(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            } else {
                callback.onAdLoaded(create.apply(adUnitId));
            }
        }, () -> callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    protected void present(Activity activity, Runnable reward) {
        AdFill.post(() -> {
            FullScreenContentCallback callback = contentCallback;
            if (shown || activity == null) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 0,
                            shown ? "The ad has already been shown." : "Null activity."));
                }
                return;
            }
            shown = true;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paidEventListener != null) {
                paidEventListener.onPaidEvent(new AdValue(Math.round(AdFill.revenueFor(adUnitId) * 1_000_000)));
            }
            AdFill.afterShow(() -> {
                if (reward != null) reward.run();
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
        });
    }
}
