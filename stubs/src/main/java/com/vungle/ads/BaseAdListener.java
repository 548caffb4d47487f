// Stand-in for the Vungle SDK's ad listener.
package com.vungle.ads;

public interface BaseAdListener {
    void onAdLoaded(BaseAd baseAd);

    void onAdFailedToLoad(BaseAd baseAd, VungleError error);

    void onAdStart(BaseAd baseAd);

    void onAdImpression(BaseAd baseAd);

    void onAdEnd(BaseAd baseAd);

    void onAdFailedToPlay(BaseAd baseAd, VungleError error);
}
