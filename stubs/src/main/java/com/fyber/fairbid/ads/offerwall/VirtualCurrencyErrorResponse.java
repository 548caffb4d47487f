// Stand-in for FairBid's virtual currency error answer.
package com.fyber.fairbid.ads.offerwall;

public class VirtualCurrencyErrorResponse {
    private final OfferWallError error;
    private final String serverErrorMessage;
    private final String currencyId;

    public VirtualCurrencyErrorResponse(OfferWallError error, String serverErrorMessage, String currencyId) {
        this.error = error;
        this.serverErrorMessage = serverErrorMessage;
        this.currencyId = currencyId;
    }

    public OfferWallError getError() {
        return error;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    public String getCurrencyId() {
        return currencyId;
    }
}
