// Stand-in for FairBid's offer wall show options.
package com.fyber.fairbid.ads.offerwall;

import java.util.HashMap;
import java.util.Map;

public class ShowOptions {
    private final boolean closeOnRedirect;
    private final Map<String, String> customParams;

    public ShowOptions() {
        this(false, new HashMap<>());
    }

    public ShowOptions(boolean closeOnRedirect, Map<String, String> customParams) {
        this.closeOnRedirect = closeOnRedirect;
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        return "ShowOptions{closeOnRedirect=" + closeOnRedirect + ", customParams=" + customParams + "}";
    }
}
