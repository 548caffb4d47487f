/*
 * Wraps a Facebook Audience Network InterstitialAd: a constructor creates the ad with its listener
 * on the calling thread, then queues a load on the UI thread, either a normal load or a load from
 * a bid string. The inner Listener forwards SDK events to the base *Impl methods, which reach the
 * native side on the GL thread. Unlike the base default, impression logging is also forwarded to
 * native code. Show returns false at once when the ad is not ready. Otherwise it returns true and
 * shows the ad on the UI thread, reporting later failures through the show-failed callback.
 * destroy releases the ad on the UI thread.
 */
package com.brilano.adv2;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceFacebookAndroid extends ZAdInterInstanceBase {

    private ZAdInterInstanceFacebookAndroid(String placementId, long cppPointer) {
        super(cppPointer);
        // The ad and listener exist before the load is queued, so the queued load finds
        // m_interstitial set unless destroy has already run.
        InitInterstitial(placementId);
        LoadAd();
    }

    private ZAdInterInstanceFacebookAndroid(String placementId, String bid, long cppPointer) {
        super(cppPointer);
        InitInterstitial(placementId);
        // The bid string is passed to loadAdFromBid unchanged when the queued task runs.
        LoadAdFromBid(bid);
    }

    private void InitInterstitial(String placementId) {
        m_interstitial = new InterstitialAd(TortaNix.getActivity(), placementId);
        m_interstitial.setAdListener(new ZAdInterInstanceFacebookAndroid.Listener(placementId));
    }

    private void LoadAd() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_interstitial != null) {
                    // CacheFlag.ALL asks the SDK to cache all kinds of creative assets before
                    // reporting the ad as loaded.
                    m_interstitial.loadAd(CacheFlag.ALL);
                }
            }
        });
    }

    private void LoadAdFromBid(final String bid) {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_interstitial != null) {
                    m_interstitial.loadAdFromBid(bid);
                }
            }
        });
    }

    private boolean IsReady() {
        // All three must hold: the ad exists, the SDK has not invalidated it, and the base class
        // has seen a successful load.
        return m_interstitial != null && !m_interstitial.isAdInvalidated() && m_isReady;
    }

    private boolean Show() {
        if (!IsReady()) {
            // This failure is returned only as false, with no show-failed callback, unlike the
            // failures found later on the UI thread.
            return false;
        }

        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!IsReady()) {
                        onAdShowFailedImpl("ad not ready");
                        return;
                    }

                    // The SDK's own loaded state is checked as well as m_isReady before showing.
                    if (m_interstitial.isAdLoaded()) {
                        m_interstitial.show();
                    } else {
                        onAdShowFailedImpl("ad not ready");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    onAdShowFailedImpl(ex.getMessage());
                }
            }
        });

        // True means the show was only scheduled. Any later failure arrives through
        // onAdShowFailedImpl.
        return true;
    }


    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_interstitial != null) {
                    // The SDK ad is destroyed and then set to null, so any load or show task that
                    // runs afterwards skips it.
                    m_interstitial.destroy();
                    m_interstitial = null;
                }
            }
        });
    }

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errorMessage);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);

    @Override
    protected native void onAdShowFailed(long cppPointer, String errorMessage);

    /**
     * Overrides the base no-op so that impression events reach native code.
     */
    @Override
    protected native void onAdLogImpression(long cppPointer);

    private class Listener implements InterstitialAdListener {
        private String m_adUnitId;

        public Listener(String adUnitId) {
            m_adUnitId = adUnitId;
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            onAdClosedImpl();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Every SDK error is reported as a load failure with the SDK's message text, including
            // errors that happen after loading.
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
            onAdLogImpression();
        }

        /**
         * The display event is ignored. Closing is reported through onInterstitialDismissed.
         */
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }
    }

    private InterstitialAd m_interstitial = null;
    private static String TAG = "ZAdInterInstanceFacebookAndroid";
}
