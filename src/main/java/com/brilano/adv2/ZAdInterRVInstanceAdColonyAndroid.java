/*
 * Loads and shows AdColony interstitials for one zone and reports rewards from them. The
 * constructor registers with the default EventBus so the instance receives reward events. Cache()
 * must be called to request an ad: the request listener stores the filled ad in m_ad and forwards
 * click, close, expiry and fill results to the base hooks. Show() plays m_ad, and reward events
 * whose zone id matches this instance are forwarded on the GL thread. destroy() unregisters from
 * EventBus at once and releases the ad later on the UI thread.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.brilano.adbase.ZAdEvents;
import com.brilano.tortanix.TortaNix;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZAdInterRVInstanceAdColonyAndroid extends ZAdInterRVInstanceBase {
    String TAG = "AdColonyRV";
    AdColonyInterstitial m_ad;

    String adUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceAdColonyAndroid(String adUnitId, long param) {
        super(param);

        this.adUnitId = adUnitId;
        m_ad = null;

        EventBus.getDefault().register(this);
        Log.i(TAG,"init ZAdInterRVInstanceAdColonyAndroid with adunitid: "+adUnitId);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, and the handling is then reposted to
     * the GL thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdColonyRewardEvent(final ZAdEvents.ZAdColonyRewardEvent event) {
        TortaNix.AsyncRunOnGLThread(()->{
            // Every registered instance receives every reward event, so the zone id is compared
            // with this instance's adUnitId to pick out its own.
            if(! event.getReward().getZoneID().equals(adUnitId)) {
                // Reward is not for this instance
                return;
            }

            Log.i(TAG, "AdColony Reward, event.getReward().getZoneID(): " + event.getReward().getZoneID() + " issuccess: " + event.getReward().success());
            // Unsuccessful rewards are only logged and never reach onAdRewardedImpl.
            if (!event.getReward().success())
                return;

            Log.i(TAG, "AdColony Rewarded for adunit ID: " + adUnitId);
            onAdRewardedImpl();
        });
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private void Cache(){
        TortaNix.AsyncRunOnUiThread(()->{
            Log.i(TAG,"request rewarded video with id: " +this.adUnitId);
            // Each Cache call installs a fresh listener. A later fill replaces m_ad without
            // destroying the earlier ad.
            AdColony.requestInterstitial(this.adUnitId, new AdColonyInterstitialListener() {
                @Override
                public void onClicked(AdColonyInterstitial ad) {
                    onAdClickedImpl();
                }

                @Override
                public void onClosed(AdColonyInterstitial ad) {
                    onAdClosedImpl();
                }

                @Override
                public void onExpiring(AdColonyInterstitial ad) {
                    onAdExpiredImpl();
                }

                @Override
                public void onRequestFilled(AdColonyInterstitial interstitial) {
                    Log.i(TAG, "request filled: " + adUnitId);
                    m_ad = interstitial;
                    onAdLoadedImpl();
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    Log.i(TAG, "request not filled: " + adUnitId + " of zone: " + zone.getZoneID());
                    onAdFailedToLoadImpl("Not Filled");
                }
            });
        });
    }

    private boolean IsReady() {
        // An ad counts as ready only after a fill and only until AdColony marks it expired.
        return (null != m_ad) && !m_ad.isExpired();
    }

    private void Show() {
        if(!IsReady()) {
            Log.e(TAG,"show failed, ad is not ready.");
            this.onAdShowFailedImpl("ad is not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(()->{
            // Checked again on the UI thread because the ad may expire, or destroy() may clear it,
            // between the first check and this task.
            if (!IsReady()) {
                onAdShowFailedImpl("ad is not ready");
                return;
            }

            // show() returning false means AdColony did not start the ad, and this is reported as
            // a show failure.
            if(!m_ad.show()) {
                onAdShowFailedImpl("call ad show failed");
            }
        });
    }

    @Override
    protected void destroy() {
        // Unregistering on the calling thread stops reward events at once, while the ad itself is
        // released later on the UI thread.
        EventBus.getDefault().unregister(this);
        TortaNix.AsyncRunOnUiThread(()->{
            if (m_ad != null) {
                m_ad.destroy();
                m_ad = null;
            }
        });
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
    protected native void onAdExpired(long param);

    @Override
    protected native void onAdRewarded(long param);
}
