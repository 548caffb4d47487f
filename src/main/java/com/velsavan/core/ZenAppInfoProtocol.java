package com.velsavan.core;

public interface ZenAppInfoProtocol {
    /** Location info from the privacy check: JSON with country, region, countryRegion, or "-1". */
    void didGetLocationInfo(String locationInfo);
}
