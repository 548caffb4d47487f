// Stand-in for the AppLovin SDK's zone ad service: loadNextAdForZoneId delivers an ad for the zone
// after a post to the main looper, or fails with "No Fill" when a test asked for it
// (AdFill.failNextLoad).
package com.applovin.sdk;

import adstandin.AdFill;

public class AppLovinAdService {
    private static final int NO_FILL = 204;

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        AdFill.load(zoneId, () -> listener.adReceived(new AppLovinAd(zoneId)), () -> listener.failedToReceiveAd(NO_FILL));
    }
}
