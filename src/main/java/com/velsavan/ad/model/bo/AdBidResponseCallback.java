package com.velsavan.ad.model.bo;

/**
 * Receives the answer of one instance to a bid request.
 */
public interface AdBidResponseCallback {
    void onResponse(AdBidResponse response);
}
