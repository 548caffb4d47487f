package com.velsavan.ad.manager;

/**
 * Decides which partners may be initialized at the current quality level. The level and the
 * partners it allows are kept by AdQualityManager.
 */
public class PartnerQualityManager {
    private static final PartnerQualityManager instance = new PartnerQualityManager();

    public static PartnerQualityManager getInstance() {
        return instance;
    }

    public boolean isQualityLevelAllowed(String partnerName) {
        return AdQualityManager.getInstance().isPartnerAllowed(partnerName);
    }
}
