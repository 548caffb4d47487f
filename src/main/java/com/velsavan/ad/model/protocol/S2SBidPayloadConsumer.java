package com.velsavan.ad.model.protocol;

import java.util.Map;

/**
 * An ad instance that loads the ad an S2S auction won for it, from the winner's payload.
 */
public interface S2SBidPayloadConsumer {
    void loadAdWithS2SPayload(String payload, double winnerPrice, Map<String, Object> extras);
}
