/*
 * Immutable message of one impression's ad revenue plus its mediation details; the revenue sits in
 * the base class. Only the platform and format have getters, so the network name and placement id
 * are read only through toString.
 */
package com.velsavan.tracking.message;

/**
 * Ad revenue of a mediated impression, with the platform, network, ad format and placement.
 */
public class AdRevenuePaidDetailMessage extends AdRevenuePaidBase {
    private final String adPlatform;
    private final String networkName;
    private final String format;
    private final String networkPlacementId;

    public AdRevenuePaidDetailMessage(double revenue, String adPlatform, String networkName, String format, String networkPlacementId) {
        super(revenue);
        this.adPlatform = adPlatform;
        this.networkName = networkName;
        this.format = format;
        this.networkPlacementId = networkPlacementId;
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "AdRevenuePaidDetailMessage{revenue=" + getRevenue() + ", adPlatform=" + adPlatform + ", networkName="
                + networkName + ", format=" + format + ", networkPlacementId=" + networkPlacementId + "}";
    }
}
