// Stand-in for the Google Mobile Ads SDK's info on the ad source that filled (AdapterResponseInfo):
// the stand-in fills every request itself, as the AdMob network.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adUnitId;

    AdapterResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public String getAdSourceName() {
        return "AdMob Network";
    }

    public String getAdSourceInstanceName() {
        return "AdMob (default)";
    }

    public String getAdSourceInstanceId() {
        return adUnitId;
    }
}
