// Stand-in for FairBid's virtual currency listener.
package com.fyber.fairbid.ads.offerwall;

public interface VirtualCurrencyListener {
    void onVirtualCurrencySuccess(VirtualCurrencySuccessfulResponse response);

    void onVirtualCurrencyError(VirtualCurrencyErrorResponse response);
}
