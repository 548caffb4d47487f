// Stand-in for FairBid's virtual currency request options.
package com.fyber.fairbid.ads.offerwall;

public class VirtualCurrencyRequestOptions {
    final boolean toastOnReward;
    final String currencyId;

    public VirtualCurrencyRequestOptions(boolean toastOnReward, String currencyId) {
        this.toastOnReward = toastOnReward;
        this.currencyId = currencyId;
    }

    /** The currency asked for; null for every currency. */
    public String getCurrencyId() {
        return currencyId;
    }
}
