// Stand-in for the Google Mobile Ads SDK's ad request: keeps the network extras; a "cpm_floor" above
// the unit's price (USD per thousand impressions) leaves the request unfilled.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    boolean isBelowFloor(String adUnitId) {
        for (Bundle bundle : extras.values()) {
            String floor = bundle.getString("cpm_floor");
            if (floor != null && Double.parseDouble(floor) > adstandin.AdFill.revenueFor(adUnitId) * 1000) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
