// Stand-in for the Chartboost SDK's interstitial (behaviour in ChartboostAd).
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends ChartboostAd {
    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        super(location, callback);
    }
}
