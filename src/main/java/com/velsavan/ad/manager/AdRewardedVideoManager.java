package com.velsavan.ad.manager;

import android.content.Context;

/**
 * Manages the rewarded video placements: caching, show and listener callbacks come from
 * BasePlacementManager, keyed by the "rewardedVideo" ad type.
 */
public class AdRewardedVideoManager extends BasePlacementManager {

    public AdRewardedVideoManager(Context context) {
        super(context);
    }

    @Override
    public String getAdType() {
        return "rewardedVideo";
    }
}
