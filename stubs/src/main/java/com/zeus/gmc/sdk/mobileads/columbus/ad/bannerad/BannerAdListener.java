// Stand-in for the Columbus SDK's banner listener.
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

public interface BannerAdListener {
    void onAdLoaded(int width, int height);

    void onAdError(BannerAdError error);

    void onAdClicked();

    void onLoggingImpression();

    void onAdClosed();
}
