/*
 * Loads and shows an interstitial from the com.millennialmedia SDK for a native object identified
 * by a pointer. Creation and loading run on the UI thread. The listener forwards load, show
 * failure, close, click and expiry to the inherited Impl methods. To be ready, the ad must exist,
 * the inherited m_isReady flag must be set, the SDK must report it ready, and it must not have
 * expired. Readiness is checked both before posting the show task and inside it.
 */
package com.brilano.adv2;

import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceAolAndroid extends ZAdInterInstanceBase {
    private InterstitialAd m_interstitial = null;

    private ZAdInterInstanceAolAndroid(String adUnitId, long cppPointer) {
        super(cppPointer);

        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                m_interstitial = InterstitialAd.createInstance(adUnitId);
                m_interstitial.setListener(new Listener());
                m_interstitial.load(TortaNix.getActivity(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                // If creation never ran or threw, m_interstitial is null here, and the resulting
                // exception is caught and printed.
                m_interstitial.destroy();
                m_interstitial = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private boolean IsReady() {
        // For example, a loaded ad that has expired makes hasExpired true, so this returns false
        // and Show reports "aol ad is not ready".
        return m_isReady && m_interstitial != null && m_interstitial.isReady() && !m_interstitial.hasExpired();
    }

    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("aol ad is not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                // Checked again on the UI thread, because the ad can expire or change state before
                // the posted task runs.
                if (!IsReady()) {
                    onAdShowFailedImpl("aol ad is not ready");
                } else {
                    m_interstitial.show(TortaNix.getActivity());
                }
            } catch (MMException e) {
                e.printStackTrace();
                onAdShowFailedImpl("aol ad show failed: " + e.getMessage());
            }
        });
    }

    private class Listener implements InterstitialAd.InterstitialListener {
        @Override
        public void onLoaded(InterstitialAd ad) {
            onAdLoadedImpl();
        }

        @Override
        public void onLoadFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus status) {
            onAdFailedToLoadImpl(status.toString());
        }

        @Override
        public void onShowFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus status) {
            // SDK show failures use the same onAdShowFailedImpl path as the not-ready case, with
            // the status text as the message.
            onAdShowFailedImpl(status.toString());
        }

        @Override
        public void onShown(InterstitialAd ad) {
        }

        @Override
        public void onClosed(InterstitialAd ad) {
            onAdClosedImpl();
        }

        @Override
        public void onClicked(InterstitialAd ad) {
            onAdClickedImpl();
        }

        @Override
        public void onExpired(InterstitialAd ad) {
            onAdExpiredImpl();
        }

        @Override
        public void onAdLeftApplication(InterstitialAd ad) {
        }
    }

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdExpired(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errMsg);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);

    @Override
    protected native void onAdShowFailed(long cppPointer, String errMsg);
}
