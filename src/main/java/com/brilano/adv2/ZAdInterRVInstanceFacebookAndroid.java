/*
 * Loads and shows Audience Network rewarded videos for one native peer. Cache creates one
 * RewardedVideoAd for mAdUnitId on first use, attaches the inner Listener and starts a load. The
 * Listener turns SDK events into the base-class *Impl callbacks, which then reach the native
 * hooks. Show checks readiness twice: once on the calling thread and again inside the UI task.
 * destroy releases the ad, so the next Cache builds a fresh one.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVInstanceFacebookAndroid extends ZAdInterRVInstanceBase{
    /**
     * Created in Cache and set back to null in destroy, both inside TortaNix.AsyncRunOnUiThread
     * tasks. IsReady reads it from whatever thread calls it.
     */
    private RewardedVideoAd m_rewarded_ad = null;
    private String mAdUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceFacebookAndroid(final String adUnitId, final long cppPointer) {
        super(cppPointer);
        mAdUnitId = adUnitId;
    }

    /**
     * Ready means a loaded ad that the SDK has not invalidated. A null ad, before the first Cache
     * or after destroy, gives false.
     */
    private boolean IsReady(){
        return m_rewarded_ad != null
                && m_rewarded_ad.isAdLoaded()
                && !m_rewarded_ad.isAdInvalidated();
    }

    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }
        // The check is repeated because the ad can be destroyed or invalidated between the outer
        // check and the moment this deferred task runs.
        TortaNix.AsyncRunOnUiThread(() -> {
            if (m_rewarded_ad != null
                    && m_rewarded_ad.isAdLoaded()
                    && !m_rewarded_ad.isAdInvalidated()) {
                m_rewarded_ad.show();
            } else {
                onAdShowFailedImpl("ad not ready");
            }
        });
    }

    private void Cache() {
        TortaNix.AsyncRunOnUiThread(() -> {
            // When the SDK is not initialized, no ad object is created and the native side
            // receives a load failure.
            if(!AudienceNetworkAds.isInitialized(TortaNix.getActivity().getApplicationContext())){
                onAdFailedToLoadImpl("audience network not yet initialized!");
                return;
            }
            // The ad object and its listener are reused across Cache calls; only loadAd runs
            // again.
            if(m_rewarded_ad == null){
                m_rewarded_ad = new RewardedVideoAd(TortaNix.getActivity(), mAdUnitId);
                m_rewarded_ad.setAdListener(new Listener());
            }
            m_rewarded_ad.loadAd();
        });
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            if (m_rewarded_ad != null) {
                m_rewarded_ad.destroy();
                m_rewarded_ad = null;
            }
        });
    }

    @Override
    protected native void onAdLoadFailed(final long cppPointer, final String info);

    @Override
    protected native void onAdLoadSucceed(final long cppPointer);

    @Override
    protected native void onAdClick(final long cppPointer);

    @Override
    protected native void onAdClose(final long cppPointer);

    @Override
    protected native void onAdRewarded(final long cppPointer);

    @Override
    protected native void onAdShowFailed(final long cppPointer, final String info);

    private class Listener implements RewardedVideoAdListener {
        @Override
        public void onRewardedVideoClosed() {
            onAdClosedImpl();
        }

        /**
         * Reaching the end of the video counts as the reward event.
         */
        @Override
        public void onRewardedVideoCompleted() {
            onAdRewardedImpl();
        }

        /**
         * Every SDK error, including one that arrives after a successful load, is reported as a
         * load failure.
         */
        @Override
        public void onError(Ad ad, AdError adError) {
            onAdFailedToLoadImpl(adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            onAdLoadedImpl();
        }

        @Override
        public void onAdClicked(Ad ad) {
            onAdClickedImpl();
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }
}
