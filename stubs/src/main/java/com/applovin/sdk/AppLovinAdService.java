// Stand-in for the AppLovin SDK's zone ad service: loadNextAdForZoneId delivers an ad for the zone
// after a post to the main looper, or fails with "No Fill" when a test asked for it
// (AdFill.failNextLoad).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import adstandin.AdFill;

public class AppLovinAdService {
    private static final int NO_FILL = 204;

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdFill.takeLoadFailure(zoneId)) {
                listener.failedToReceiveAd(NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}
