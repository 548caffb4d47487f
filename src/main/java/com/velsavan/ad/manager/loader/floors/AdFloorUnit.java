package com.velsavan.ad.manager.loader.floors;

/**
 * One entry of the ad config's "floors" list: the eCPM floor of one partner's adunit.
 */
public class AdFloorUnit {
    public String partner;
    public String adunit;
    public double ecpm;

    /** Same form as Adunit.getUniqueKey: "partner_adunit". */
    public String getUniqueKey() {
        return partner + "_" + adunit;
    }
}
