package com.velsavan.ad.manager;

import android.content.Context;

/**
 * Manages the interstitial placements: caching, show and listener callbacks come from
 * BasePlacementManager, keyed by the "interstitial" ad type.
 */
public class AdInterstitialManager extends BasePlacementManager {

    public AdInterstitialManager(Context context) {
        super(context);
    }

    @Override
    public String getAdType() {
        return "interstitial";
    }
}
