/*
 * Loads an AdMob native ad, either app-install or content, and presents it as an interstitial in a
 * separate activity. The constructor posts load to the UI thread. An ad of either format is stored
 * only if it has at least one image and a non-empty call to action; otherwise the load is reported
 * as failed with code 0. Show passes this instance to AdmobNativeAdViewV2 through a static setter
 * and starts that activity. The stored ad is exposed through getAppInstallAd and getContentAd, and
 * the public onClosed forwards a close.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.brilano.adbase.AdBase;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceAdmobNativeAndroid extends ZAdInterInstanceBase {
    private final String m_adUnitId;
    private NativeAppInstallAd m_appInstallAd = null;
    private NativeContentAd m_contentAd = null;

    public ZAdInterInstanceAdmobNativeAndroid(String adUnitId, long cppPointer) {
        super(cppPointer);
        m_adUnitId = adUnitId;
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    @Override
    protected void destroy() {
        // Each field is null-checked because load clears both and stores only an ad that passes
        // validation.
        if (m_appInstallAd != null) {
            m_appInstallAd.destroy();
        }
        if (m_contentAd != null) {
            m_contentAd.destroy();
        }
    }

    @SuppressLint("MissingPermission")
    private void load() {
        // Clearing both first means the getters return null until the new load delivers a valid
        // ad.
        m_appInstallAd = null;
        m_contentAd = null;

        try {
            AdLoader.Builder builder = new AdLoader.Builder(TortaNix.getActivity(), m_adUnitId);
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    // Rejects ads that lack images or call-to-action text. For example, an ad with
                    // two images and an empty call to action still fails, with code 0 passed
                    // through getAdmobLoadingAdError.
                    if (appInstallAd.getImages() == null || appInstallAd.getImages().size() == 0 ||
                            appInstallAd.getCallToAction() == null || appInstallAd.getCallToAction().length() == 0) {
                        onFailedToLoad(0);
                        return;
                    }

                    m_appInstallAd = appInstallAd;
                    onLoaded();
                }
            }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    if (contentAd.getImages() == null || contentAd.getImages().size() == 0 ||
                            contentAd.getCallToAction() == null || contentAd.getCallToAction().length() == 0) {
                        onFailedToLoad(0);
                        return;
                    }

                    m_contentAd = contentAd;
                    onLoaded();
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // do nothing
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Only this callback and onAdClicked forward events; closing is reported
                    // through the public onClosed instead.
                    onFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    // do nothing
                }

                @Override
                public void onAdClicked() {
                    onClicked();
                }

                @Override
                public void onAdLeftApplication() {
                    // do nothing
                }

                @Override
                public void onAdClosed() {
                    // do nothing
                }

                @Override
                public void onAdImpression() {
                    // do nothing
                }
            });

            // Video starts muted when TortaNix reports music off; for example, getMusicOn
            // returning false gives setStartMuted(true).
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(!TortaNix.getMusicOn())
                    .build();
            builder.withNativeAdOptions(new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build());

            final AdLoader adLoader = builder.build();
            // Even though load already runs on the UI thread from the constructor, loadAd is
            // posted as a separate UI task after the loader is built.
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adLoader.loadAd(new AdRequest.Builder().build());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean IsReady() {
        return m_isReady;
    }

    private void Show() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The instance is registered with AdmobNativeAdViewV2 before the activity is
                // started, in the same UI task.
                AdmobNativeAdViewV2.setImpl(ZAdInterInstanceAdmobNativeAndroid.this);

                Intent pauseIntent = new Intent(TortaNix.getActivity(), AdmobNativeAdViewV2.class);
                TortaNix.getActivity().startActivity(pauseIntent);
            }
        });
    }

    private void onLoaded() {
        onAdLoadedImpl();
    }

    private void onFailedToLoad(int errorCode) {
        onAdFailedToLoadImpl(AdBase.getAdmobLoadingAdError(errorCode));
    }

    /**
     * Public, unlike the other forwarders, and not tied to the loader's onAdClosed, which does
     * nothing.
     */
    public void onClosed() {
        onAdClosedImpl();
    }

    private void onClicked() {
        onAdClickedImpl();
    }

    public NativeAppInstallAd getAppInstallAd() {
        return m_appInstallAd;
    }

    public NativeContentAd getContentAd() {
        return m_contentAd;
    }

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errMsg);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);
}
