package com.velsavan.ad.model;

import com.google.gson.JsonObject;

/**
 * What a mediated ad tells about the network that served it. An instance that returns one from
 * getMediationInfo() is a mediation instance: its eCPM is the paid revenue.
 */
public interface ZMediationInfo {
    String getProvider();

    String getNetworkName();

    String getNetworkPlacementId();

    String getCreativeId();

    String getAdReviewCreativeId();

    String getAdFormat();

    String getWaterfallName();

    /** Revenue of one impression, in USD. */
    double getRevenue();

    /** The ad platform named in revenue messages: the MAX provider is AppLovin's platform. */
    default String getAdPlatform() {
        return "max".equals(getProvider()) ? "applovin" : getProvider();
    }

    default JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("provider", getProvider());
        json.addProperty("adPlatform", getAdPlatform());
        json.addProperty("networkName", getNetworkName());
        json.addProperty("networkPlacementId", getNetworkPlacementId());
        json.addProperty("creativeId", getCreativeId());
        json.addProperty("adReviewCreativeId", getAdReviewCreativeId());
        json.addProperty("adFormat", getAdFormat());
        json.addProperty("waterfallName", getWaterfallName());
        json.addProperty("revenue", getRevenue());
        return json;
    }
}
