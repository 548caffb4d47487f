// Stand-in for a zone-based AppLovin ad (what AppLovinIncentivizedInterstitial loads).
package com.applovin.sdk;

public class AppLovinAd {
    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    @Override
    public String toString() {
        return "AppLovinAd{zoneId=" + zoneId + "}";
    }
}
