package com.velsavan.ad.model.protocol;

/**
 * An ad instance that takes part in unified S2S bidding: it supplies its network's bidder token.
 */
public interface S2SBidTokenProvider {
    interface BidTokenCallback {
        void onTokenReady(String token);

        void onTokenFailed(String lossReason);
    }

    /** The bidder's name in the auction request (imp.partner). */
    String s2sPartnerName();

    void provideBidderToken(long timeoutMs, BidTokenCallback callback);
}
