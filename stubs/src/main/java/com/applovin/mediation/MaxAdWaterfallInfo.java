// Stand-in for AppLovin MAX's waterfall info: the stand-in's one waterfall, of its one network.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String name;
    private final MaxAd loadedAd;

    MaxAdWaterfallInfo(String name, MaxAd loadedAd) {
        this.name = name;
        this.loadedAd = loadedAd;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{name=" + name + ", network=" + loadedAd.getNetworkName() + "}";
    }
}
