/*
 * Loads one AdMob interstitial when the instance is created and shows it on request. Creation,
 * loading and showing happen on UI-thread tasks posted through TortaNix. Listener events go to the
 * inherited Impl methods; the native methods declared at the end have the matching names. Before
 * showing, the code checks the inherited m_isReady flag, then checks again with the SDK's isLoaded
 * on the UI thread.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brilano.adbase.AdBase;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceAdmobAndroid extends ZAdInterInstanceBase {
    private InterstitialAd m_interstitial = null;

    @SuppressLint("MissingPermission")
    private ZAdInterInstanceAdmobAndroid(final String adUnitId, long cppPointer) {
        super(cppPointer);

        // The ad object is created inside the posted task, so m_interstitial stays null until that
        // task runs.
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                m_interstitial = new InterstitialAd(TortaNix.getActivity());
                m_interstitial.setAdUnitId(adUnitId);
                m_interstitial.setAdListener(new Listener());

                AdRequest adRequest = new AdRequest.Builder().build();
                if (m_interstitial != null) {
                    m_interstitial.loadAd(adRequest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void destroy() { }

    private boolean IsReady() {
        return m_isReady;
    }

    private void Show() {
        // Checked on the caller's thread first; when not ready, a show failure is reported without
        // posting any UI task.
        if (!IsReady()) {
            onAdShowFailedImpl("admob ad is not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again on the UI thread, because the ad's state can change between
                    // the first check and this task running.
                    if (m_interstitial == null || !m_interstitial.isLoaded()) {
                        onAdShowFailedImpl("admob ad is not ready");
                    } else {
                        m_interstitial.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdShowFailedImpl("admob ad show failed: " + e.getMessage());
                }
            }
        });
    }

    private class Listener extends AdListener {
        @Override
        public void onAdClosed() {
            onAdClosedImpl();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            onAdFailedToLoadImpl(AdBase.getAdmobLoadingAdError(errorCode));
        }

        @Override
        public void onAdLeftApplication() {
            onAdClickedImpl();
        }

        @Override
        public void onAdLoaded() {
            onAdLoadedImpl();
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdImpression() {

        }
    }

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errMsg);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);

    @Override
    protected native void onAdShowFailed(long cppPointer, String errMsg);
}
