/*
 * Loads one AppLovin interstitial for a zone on the UI thread as soon as the instance is built,
 * keeps the received ad, and shows it in a new dialog on request. SDK callbacks go through the
 * inherited *Impl methods, which move to the GL thread and call the native methods at the end of
 * the class with the stored native pointer. Show needs both a stored ad and m_isReady, which the
 * base class sets only after a successful load and clears on close.
 */
package com.brilano.adv2;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceApplovinAndroid extends ZAdInterInstanceBase {
    /**
     * Ad from the last successful load: null until adReceived runs, and set back to null by
     * destroy.
     */
    private AppLovinAd m_interstitial = null;
    private String m_zoneId = null;

    private ZAdInterInstanceApplovinAndroid(String zoneId, long cppPointer) {
        super(cppPointer);

        m_zoneId = zoneId;

        // The load request is queued for the UI thread, so the constructor returns before any load
        // result arrives.
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                AppLovinAdService adService = AppLovinSdk.getInstance(TortaNix.getActivity()).getAdService();
                adService.loadNextAdForZoneId(m_zoneId, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        // The ad is stored before the loaded callback is queued, so by the time
                        // the base class sets m_isReady on the GL thread the reference is already
                        // present.
                        m_interstitial = ad;
                        onAdLoadedImpl();
                    }

                    @Override
                    public void failedToReceiveAd(int i) {
                        // The integer error code is passed on as its decimal text, for example -1
                        // becomes "-1".
                        onAdFailedToLoadImpl(Integer.toString(i));
                    }
                });
            } catch (Exception ex) {
                // An exception here is only printed, so the native side then gets neither a
                // load-success nor a load-failure callback.
                ex.printStackTrace();
            }
        });
    }

    private boolean IsReady() {
        // Both conditions are needed because they are set on different threads: the ad on the UI
        // thread and m_isReady later on the GL thread.
        return m_isReady && m_interstitial != null;
    }

    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad is not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                // Checked again because a close (which clears m_isReady) or destroy (which nulls
                // the ad) can happen between scheduling this task and running it.
                if (!IsReady()) {
                    onAdShowFailedImpl("ad is not ready");
                    return;
                }

                AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(TortaNix.getActivity()), TortaNix.getActivity());
                dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                    @Override
                    public void adDisplayed(AppLovinAd ad) {
                    }

                    @Override
                    public void adHidden(AppLovinAd ad) {
                        // Closing goes through onAdClosedImpl, which clears m_isReady, so later
                        // Show calls fail with "ad is not ready" until m_isReady is set again.
                        onAdClosedImpl();
                    }
                });

                dialog.setAdClickListener(new AppLovinAdClickListener() {
                    @Override
                    public void adClicked(AppLovinAd ad) {
                        onAdClickedImpl();
                    }
                });

                dialog.showAndRender(m_interstitial);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The exception message can be null, and it is passed on unchanged.
                onAdShowFailedImpl(ex.getMessage());
            }
        });
    }

    protected void destroy() {
        // Only drops the reference and does not cancel a pending load, so a later adReceived would
        // store an ad again.
        m_interstitial = null;
    }

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errorMessage);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);

    @Override
    protected native void onAdShowFailed(long cppPointer, String errorMessage);
}
