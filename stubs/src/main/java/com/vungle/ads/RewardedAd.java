// Stand-in for the Vungle SDK's rewarded ad (behaviour in BaseAd): rewarded before the ad ends.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }

    public void setAdListener(RewardedAdListener listener) {
        setListener(listener);
    }

    @Override
    void ended(BaseAdListener listener) {
        ((RewardedAdListener) listener).onAdRewarded(this);
    }
}
