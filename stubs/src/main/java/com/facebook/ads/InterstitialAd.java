// Stand-in for the Facebook Audience Network interstitial (behaviour in FullScreenAd).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    void displayed(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
    }

    @Override
    void ended(InterstitialAdListener listener) {
        // This fires on a timer here, not when the user closes the ad.
        listener.onInterstitialDismissed(this);
    }
}
