package com.velsavan.ad.manager;

import android.content.Context;

/**
 * Manages the app open placements: caching, show and listener callbacks come from
 * BasePlacementManager, keyed by the "appOpen" ad type.
 */
public class AppOpenManager extends BasePlacementManager {

    public AppOpenManager(Context context) {
        super(context);
    }

    @Override
    public String getAdType() {
        return "appOpen";
    }
}
