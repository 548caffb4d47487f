/*
 * Registers Audience Network as the partner "facebook". initialize starts the SDK with the
 * application context and reports result.isSuccess to the listener. The create methods build
 * Facebook interstitial and rewarded instances only for adunits of this partner, and this partner
 * builds no banners.
 */
package com.velsavan.ad.adapter.facebook.partner;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BuildConfig;
import com.velsavan.ad.adapter.facebook.interstitial.FBInterInstance;
import com.velsavan.ad.adapter.facebook.rewardedvideo.FacebookRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

/**
 * Audience Network partner "facebook". Its interstitial and rewarded instances load either from their
 * own request or from an S2S bidding payload.
 */
public class PartnerInstanceFacebook extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "facebook";
    }

    @Override
    public String getSDKVersion() {
        // The version comes from Audience Network's own BuildConfig, not from this app's.
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // True means init was started. The result comes later through the listener.
        AudienceNetworkAds.buildInitSettings(context.getApplicationContext())
                .withInitListener(result -> {
                    // The SDK's message is logged for both success and failure. A null listener
                    // only skips the report.
                    LogTool.i("tortanix", "Audience Network init: " + result.getMessage());
                    if (listener != null) {
                        listener.onInitialized(result.isSuccess());
                    }
                })
                .initialize();
        return true;
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Returns null unless the adunit and listener are present and the adunit's partner is
        // exactly "facebook".
        if (adunit != null && listener != null && "facebook".equals(adunit.partner)) {
            return new FBInterInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        if (adunit != null && listener != null && "facebook".equals(adunit.partner)) {
            return new FacebookRVInstance(adunit, listener, group);
        }
        return null;
    }
}
