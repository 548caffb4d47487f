// Stand-in for FairBid's virtual currency answer: the coins credited since the last request.
package com.fyber.fairbid.ads.offerwall;

public class VirtualCurrencySuccessfulResponse {
    private final double deltaOfCoins;
    private final String currencyId;
    private final String currencyName;
    private final String latestTransactionId;

    public VirtualCurrencySuccessfulResponse(double deltaOfCoins, String currencyId, String currencyName,
                                             String latestTransactionId) {
        this.deltaOfCoins = deltaOfCoins;
        this.currencyId = currencyId;
        this.currencyName = currencyName;
        this.latestTransactionId = latestTransactionId;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getLatestTransactionId() {
        return latestTransactionId;
    }
}
