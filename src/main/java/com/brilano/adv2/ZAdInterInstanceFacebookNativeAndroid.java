/*
 * Loads a Facebook Audience Network native ad and presents it full screen by starting the
 * FacebookNativeAdViewV2 activity. The constructor posts load() to the UI thread, and the Listener
 * checks the loaded ad on the GL thread before reporting success or failure through the base-class
 * Impl hooks. Show() hands this instance to the view through setImpl and then starts the activity.
 * The view can read the ad through getNativeAd() and report dismissal through onClosed().
 * destroy() releases the ad on the UI thread and clears m_nativeAd, after which Show and
 * onAdLoaded treat the instance as empty.
 */
package com.brilano.adv2;

import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceFacebookNativeAndroid extends ZAdInterInstanceBase {
    /**
     * Created, used and destroyed on the main thread.
     */
    private NativeAd m_nativeAd = null;

    private final String m_adUnitId;

    public ZAdInterInstanceFacebookNativeAndroid(String adUnitId, long param) {
        super(param);
        m_adUnitId = adUnitId;

        // Loading is posted rather than run here, so the constructor returns before the NativeAd
        // exists and m_nativeAd stays null until the UI thread runs load().
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        m_nativeAd = new NativeAd(TortaNix.getActivity(), m_adUnitId);

        m_nativeAd.setAdListener(new Listener());
        // MediaCacheFlag.ALL asks the SDK to cache all of the ad's media as part of the load.
        m_nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private boolean IsReady() {
        return m_isReady;
    }

    private void Show() {
        // Reads the base-class m_isReady flag on the calling thread. When it is false, nothing is
        // posted and no show failure is reported.
        if (!IsReady()) {
            return;
        }

        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The checks are repeated on the UI thread because destroy() may have cleared the
                // ad after loading. They use the same criteria as onAdLoaded, and each rejecting
                // branch does nothing.
                if (m_nativeAd == null) {
                    // Ad already destroyed: nothing to show
                }
                else if (m_nativeAd.getAdCoverImage() == null) {
                    // No cover image: nothing to show
                }
                else if (m_nativeAd.getAdCallToAction() == null || m_nativeAd.getAdCallToAction().length() == 0) {
                    // No call to action text: nothing to show
                }
                else {
                    // setImpl must come before startActivity so that the new view can reach this
                    // instance and its ad.
                    FacebookNativeAdViewV2.setImpl(ZAdInterInstanceFacebookNativeAndroid.this);
                    Intent intent = new Intent(TortaNix.getActivity(), FacebookNativeAdViewV2.class);
                    TortaNix.getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes a second destroy() a no-op.
                if (m_nativeAd != null) {
                    m_nativeAd.destroy();
                    m_nativeAd = null;
                }
            }
        });
    }

    /**
     * Public so the ad view can report dismissal, which is forwarded to the base close hook.
     */
    public void onClosed() {
        onAdClosedImpl();
    }

    public NativeAd getNativeAd() {
        return m_nativeAd;
    }

    ////////////////////    Native methods    ///////////////////////////////////////////////////////
    @Override
    protected native void onAdLoadSucceed(long param);

    @Override
    protected native void onAdLoadFailed(long param, String error);

    @Override
    protected native void onAdClick(long param);

    @Override
    protected native void onAdClose(long param);

    ////////////////////    Listener    ///////////////////////////////////////////////////////
    private class Listener implements NativeAdListener {
        @Override
        public void onError(Ad ad, AdError adError) {
            onAdFailedToLoadImpl(adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(final Ad ad_) {
            TortaNix.AsyncRunOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeAd ad = m_nativeAd;
                    // Rejects the callback when the ad has been destroyed in the meantime (field
                    // is null) or when the callback belongs to a different NativeAd object than
                    // the current one.
                    if (ad == null || ad != ad_) {
                        onAdFailedToLoadImpl("Invalid Ad: Loaded ad is not m_nativeAd");
                    }
                    else if (ad.getAdCoverImage() == null) {
                        onAdFailedToLoadImpl("Invalid ad cover image!");
                    }
                    else if (ad.getAdCallToAction() == null || ad.getAdCallToAction().length() == 0) {
                        onAdFailedToLoadImpl("Invalid ad call to action text!");
                    }
                    else {
                        onAdLoadedImpl();
                    }
                }
            });
        }

        @Override
        public void onAdClicked(Ad ad) {
            onAdClickedImpl();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Empty implementation
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            // Empty implementation
        }
    }
}
