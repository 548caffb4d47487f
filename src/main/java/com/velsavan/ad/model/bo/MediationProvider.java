package com.velsavan.ad.model.bo;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A mediation layer (the SDK's own waterfall, or an outside one such as MAX) and the networks it
 * mediates.
 */
public interface MediationProvider {
    String getMediationName();

    /** One object per mediated network: name, sdkVersion and, where known, adapterVersion. */
    List<JsonObject> getMediatedNetworksInfo();
}
