// Stand-in for the Columbus SDK's interstitial listener.
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

public interface InterstitialAdListener {
    void onAdLoaded();

    void onAdError(InterstitialAdError error);

    void onLoggingImpression();

    void onAdClicked();

    void onAdClosed();
}
