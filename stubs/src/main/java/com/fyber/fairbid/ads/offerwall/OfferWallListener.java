// Stand-in for FairBid's offer wall listener.
package com.fyber.fairbid.ads.offerwall;

public interface OfferWallListener {
    void onShow(String placementId);

    void onClose(String placementId);

    void onShowError(String placementId, OfferWallError error);
}
