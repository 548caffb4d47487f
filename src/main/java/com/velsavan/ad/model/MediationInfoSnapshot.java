/*
 * Holds a fixed copy of mediation details, seven strings and a revenue figure, taken either from
 * explicit arguments or from any ZMediationInfo. Values are read once in a constructor, so later
 * changes to a source object are not reflected. The getters only return the stored fields.
 */
package com.velsavan.ad.model;

public final class MediationInfoSnapshot implements ZMediationInfo {

    private final String provider;
    private final String networkName;
    private final String networkPlacementId;
    private final String creativeId;
    private final String adFormat;
    private final String waterfallName;
    private final String adReviewCreativeId;
    private final double revenue;

    /**
     * Stores each argument as given; nulls are kept and revenue is not checked for sign or range.
     */
    public MediationInfoSnapshot(String provider,
                                 String networkName,
                                 String networkPlacementId,
                                 String creativeId,
                                 String adFormat,
                                 String waterfallName,
                                 String adReviewCreativeId,
                                 double revenue) {
        this.provider = provider;
        this.networkName = networkName;
        this.networkPlacementId = networkPlacementId;
        this.creativeId = creativeId;
        this.adFormat = adFormat;
        this.waterfallName = waterfallName;
        this.adReviewCreativeId = adReviewCreativeId;
        this.revenue = revenue;
    }

    /**
     * Calls every getter of the source exactly once, so the snapshot reflects the source only at
     * construction time.
     */
    public MediationInfoSnapshot(ZMediationInfo info) {
        if (info != null) {
            this.provider = info.getProvider();
            this.networkName = info.getNetworkName();
            this.networkPlacementId = info.getNetworkPlacementId();
            this.creativeId = info.getCreativeId();
            this.adFormat = info.getAdFormat();
            this.waterfallName = info.getWaterfallName();
            this.adReviewCreativeId = info.getAdReviewCreativeId();
            this.revenue = info.getRevenue();
        } else {
            this.provider = null;
            this.networkName = null;
            this.networkPlacementId = null;
            this.creativeId = null;
            this.adFormat = null;
            this.waterfallName = null;
            this.adReviewCreativeId = null;
            this.revenue = 0;
        }
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public String getAdFormat() {
        return adFormat;
    }

    @Override
    public String getWaterfallName() {
        return waterfallName;
    }

    @Override
    public String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    /**
     * Returns the revenue captured at construction, or 0 when the snapshot was built from a null
     * source.
     */
    @Override
    public double getRevenue() {
        return revenue;
    }
}
