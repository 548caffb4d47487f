/*
 * Shows an InMobi interstitial and forwards its lifecycle to the base-class Impl hooks. The
 * constructor creates and loads the interstitial on the UI thread, and Show() displays it on the
 * UI thread. InmobiInternalListener maps the SDK's load, display-failure, dismiss and click events
 * onto the hooks and ignores the other events.
 */
package com.brilano.adv2;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.brilano.tortanix.TortaNix;

import java.util.Map;

public class ZAdInterInstanceInmobiAndroid extends ZAdInterInstanceBase {
    /**
     * Created and used on the main thread.
     */
    private InMobiInterstitial m_interstitial = null;

    private ZAdInterInstanceInmobiAndroid(String adUnitId, long param) {
        super(param);

        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                // Long.valueOf parses adUnitId as the numeric InMobi placement id. A non-numeric
                // id throws NumberFormatException, which the catch below only prints, so no load
                // failure is reported and m_interstitial stays null.
                m_interstitial = new InMobiInterstitial(TortaNix.getActivity(), Long.valueOf(adUnitId), new InmobiInternalListener());
                if (m_interstitial != null)
                    m_interstitial.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private boolean IsReady() {
        return m_isReady;
    }

    /**
     * Show does not consult IsReady; readiness is left to the SDK, and display failures come back
     * through onAdDisplayFailed.
     */
    private void Show() {
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                // The field is still null when construction threw, so a show request reports a
                // failure instead of doing nothing.
                if (m_interstitial == null) {
                    onAdShowFailedImpl("ad not valid!");
                    return;
                }

                m_interstitial.show();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from show() is turned into a show failure that carries the
                // exception message.
                onAdShowFailedImpl(e.getMessage());
            }
        });
    }

    @Override
    protected void destroy() {
        // Nothing to release for the interstitial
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

    ////////////////////    Listener    ///////////////////////////////////////////////////////
    private class InmobiInternalListener extends InterstitialAdEventListener {
        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            // Forwards the SDK status message as the load-failure text.
            onAdFailedToLoadImpl(status.getMessage());
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            onAdLoadedImpl();
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            onAdShowFailedImpl("inmobi sdk display failed");
        }

        @Override
        public void onAdDismissed(InMobiInterstitial interstitial) {
            onAdClosedImpl();
        }

        @Override
        public void onAdClicked(InMobiInterstitial interstitial, Map<Object, Object> map) {
            onAdClickedImpl();
        }

        // Empty implementation for the others
        @Override
        public void onUserLeftApplication(InMobiInterstitial interstitial) {
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial interstitial) {
        }

        @Override
        public void onAdReceived(InMobiInterstitial interstitial) {
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial interstitial) {
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial interstitial, Map<Object, Object> map) {
        }
    }
}
