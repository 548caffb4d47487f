/*
 * Loads and shows AdMob rewarded videos for one native peer, using the SDK-wide RewardedVideoAd
 * instance. The constructor queues a UI task that fetches that instance, attaches the inner
 * Listener and starts loading adUnitId, so there is no separate Cache step. The Listener maps SDK
 * events onto the base-class *Impl callbacks. Readiness comes from the m_isReady flag those
 * callbacks set, and destroy releases the SDK object.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.brilano.adbase.AdBase;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVSingletonInstanceAdmobAndroid extends ZAdInterRVInstanceBase {
    private String TAG = "AdmobRV";
    /**
     * Null until the constructor's UI task has run, and again after destroy.
     */
    private RewardedVideoAd m_rewarded_ad = null;

    @SuppressLint("MissingPermission")
    private ZAdInterRVSingletonInstanceAdmobAndroid(final String adUnitId, final long cppPointer) {
        super(cppPointer);
        TortaNix.AsyncRunOnUiThread(() -> {
            m_rewarded_ad = MobileAds.getRewardedVideoAdInstance(TortaNix.getActivity());
            m_rewarded_ad.setRewardedVideoAdListener(new Listener());
            AdRequest request = new AdRequest.Builder().build();
            m_rewarded_ad.loadAd(adUnitId, request);
        });
    }

    /**
     * Relies on m_isReady. It becomes true only after the task queued by onAdLoadedImpl runs and
     * false after a close. Nothing in this class reports expiry.
     */
    private boolean IsReady() {
        return m_isReady;
    }

    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }

        // The SDK's isLoaded is checked again inside the UI task, because the flag and the SDK
        // state can differ, for example after destroy has set the ad to null.
        TortaNix.AsyncRunOnUiThread(() -> {
            if (m_rewarded_ad != null && m_rewarded_ad.isLoaded()) {
                m_rewarded_ad.show();
            } else {
                onAdShowFailedImpl("ad not ready");
            }
        });
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            if (m_rewarded_ad != null) {
                // destroy is given the current activity, the same kind of context the constructor
                // used to obtain the instance.
                m_rewarded_ad.destroy(TortaNix.getActivity());
                m_rewarded_ad = null;
            }
        });
    }

    @Override
    protected native void onAdLoadSucceed(final long cppPointer);


    @Override
    protected native void onAdLoadFailed(final long cppPointer, final String info);


    @Override
    protected native void onAdClick(final long cppPointer);

    @Override
    protected native void onAdClose(final long cppPointer);

    @Override
    protected native void onAdRewarded(final long cppPointer);

    @Override
    protected native void onAdShowFailed(final long cppPointer, final String info);

    private class Listener implements RewardedVideoAdListener {

        /**
         * A successful load sets m_isReady through onAdLoadedImpl.
         */
        @Override
        public void onRewardedVideoAdLoaded() {
            onAdLoadedImpl();
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
            onAdClosedImpl();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            onAdRewardedImpl();
        }

        /**
         * Leaving the application is reported as a click.
         */
        @Override
        public void onRewardedVideoAdLeftApplication() {

            onAdClickedImpl();
        }

        /**
         * The integer error code is turned into text by AdBase.getAdmobLoadingAdError before it
         * reaches the native side.
         */
        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {

            onAdFailedToLoadImpl(AdBase.getAdmobLoadingAdError(i));
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    }
}
