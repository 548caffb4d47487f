// Stand-in for FairBid's virtual currency settings: the security token and the currency listener.
package com.fyber.fairbid.internal;

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener;

public class VirtualCurrencySettings {
    private final String securityToken;
    private final VirtualCurrencyListener listener;

    public VirtualCurrencySettings(String securityToken, VirtualCurrencyListener listener) {
        this.securityToken = securityToken;
        this.listener = listener;
    }

    public VirtualCurrencyListener getListener() {
        return listener;
    }
}
