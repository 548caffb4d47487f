/*
 * Loads and shows a Google Mobile Ads RewardedAd and forwards its results to the base-class Impl
 * hooks. The constructor creates and loads the ad on the UI thread, and the load callback sets
 * this class's own m_isReady flag before reporting success or a readable error. Show() clears the
 * flag and shows the ad with a callback that forwards close and reward events. The ad is loaded
 * only in the constructor, so once it has been shown IsReady stays false for this instance.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVInstanceAdmobAndroid extends ZAdInterRVInstanceBase {

    public static String TAG = ZAdInterRVInstanceAdmobAndroid.class.getSimpleName();

    private RewardedAd rewardedAd;

    /**
     * Set to true only by the load callback and to false only in Show, so each successful load
     * allows a single show.
     */
    private boolean m_isReady = false;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceAdmobAndroid(String adUnitId, long param) {
        super(param);
        // rewardedAd is assigned on the UI thread, so it is null until this task runs.
        TortaNix.AsyncRunOnUiThread(() -> {

            rewardedAd = new RewardedAd(TortaNix.getActivity(),
                    adUnitId);

            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    m_isReady = true;
                    onAdLoadedImpl();
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    String msg = "Unknown error";

                    // Translates the four known AdRequest error codes into messages. Any other
                    // code keeps "Unknown error".
                    switch (errorCode) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            msg = "ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server.";
                            break;
                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                            msg = "ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect.";
                            break;
                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                            msg = "ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity.";
                            break;
                        case AdRequest.ERROR_CODE_NO_FILL:
                            msg = "ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory.";
                            break;
                    }

                    onAdFailedToLoadImpl(msg);
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        });
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private boolean IsReady() {
        return m_isReady;
    }

    private void Show() {
        if (!IsReady()) {
            this.onAdShowFailedImpl("ad not ready");
            return;
        }

        // Cleared before posting, so a second Show call made before the UI task runs fails with
        // "ad not ready".
        m_isReady = false;

        TortaNix.AsyncRunOnUiThread(()->{
            // isLoaded is checked again on the UI thread, in case the SDK no longer holds a loaded
            // ad.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                RewardedAdCallback adCallback =
                        new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                ZAdInterRVInstanceAdmobAndroid.this.onAdClosedImpl();
                            }

                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem reward) {
                                ZAdInterRVInstanceAdmobAndroid.this.onAdRewardedImpl();
                            }

                            @Override
                            public void onRewardedAdFailedToShow(int errorCode) {
                                Log.e(TAG, "onRewardedAdFailedToShow with error: "+ errorCode);
                                // A failure to show is reported through the close hook, not the
                                // show-failure hook.
                                ZAdInterRVInstanceAdmobAndroid.this.onAdClosedImpl();
                            }
                        };
                rewardedAd.show(TortaNix.getActivity(), adCallback);
            } else {
                Log.e(TAG, "reward ad is not yet loaded");
                // Reached when the ad is not loaded at show time, and reported as a show failure.
                this.onAdShowFailedImpl("ad not ready");
                return;
            }
        });
    }

    @Override
    protected void destroy() {
    }

    ////////////////////    Native methods    ///////////////////////////////////////////////////////
    @Override
    protected native void onAdLoadSucceed(long param);

    @Override
    protected native void onAdShowFailed(long param, String error);

    @Override
    protected native void onAdLoadFailed(long param, String error);

    @Override
    protected native void onAdClick(long param);

    @Override
    protected native void onAdClose(long param);

    @Override
    protected native void onAdRewarded(long param);
}
