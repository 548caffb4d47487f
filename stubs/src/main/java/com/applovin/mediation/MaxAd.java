// Stand-in for AppLovin MAX's MaxAd: an ad the stand-in delivered, served by "AppLovin" itself, with
// the revenue that AdFill.setRevenue set for its unit (0.001 USD per impression by default).
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final double revenue;
    private final AppLovinSdkUtils.Size size;
    private final MaxNativeAd nativeAd;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement, double revenue,
                 AppLovinSdkUtils.Size size, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.revenue = revenue;
        this.size = size;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Always "AppLovin" here, whereas the SDK names the network that actually served the ad.
     */
    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    /**
     * A value made from the ad unit id, not a real creative id.
     */
    public String getCreativeId() {
        return "creative-" + adUnitId;
    }

    public String getAdReviewCreativeId() {
        return "review-" + adUnitId;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return new MaxAdWaterfallInfo("default", this);
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + ", network=" + getNetworkName()
                + ", placement=" + placement + ", revenue=" + revenue + "}";
    }
}
