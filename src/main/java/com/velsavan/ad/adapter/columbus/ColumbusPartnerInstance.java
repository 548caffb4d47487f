/*
 * Registers the Columbus SDK as an ad partner. initialize starts the SDK with the partner's appId
 * and passes its success or failure to the listener. Each create method builds the matching
 * Columbus instance only for an adunit whose partner is "columbus".
 */
package com.velsavan.ad.adapter.columbus;

import android.content.Context;

import com.velsavan.ad.adapter.columbus.ad.ColumbusBannerInstance;
import com.velsavan.ad.adapter.columbus.ad.ColumbusInterInstance;
import com.velsavan.ad.adapter.columbus.ad.ColumbusRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.zeus.gmc.sdk.mobileads.columbus.ColumbusAdSdk;

/**
 * Columbus partner "columbus": banner, interstitial and rewarded video, loaded directly or through
 * the Columbus auction for bidding adunits.
 */
public class ColumbusPartnerInstance extends PartnerInstance {
    /**
     * Log tag shared with the other adapters' log calls.
     */
    private static final String TAG = "tortanix";

    @Override
    public String getPartnerName() {
        return "columbus";
    }

    @Override
    public String getSDKVersion() {
        return ColumbusAdSdk.getVersion();
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // An invalid config returns false without calling the listener.
        if (partner == null || partner.appId == null) {
            LogTool.e(TAG, "ColumbusPartner, invalid columbus partner config.");
            return false;
        }
        // True means init was started. The result comes later through the listener.
        ColumbusAdSdk.init(context.getApplicationContext(), partner.appId, new ColumbusAdSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                // A null listener is allowed. The init result is then only logged on failure.
                if (listener != null) {
                    listener.onInitialized(true);
                }
            }

            @Override
            public void onInitFail(String message) {
                // The SDK's failure message is only logged. The listener receives just false.
                LogTool.e(TAG, "Columbus init failed: " + message);
                if (listener != null) {
                    listener.onInitialized(false);
                }
            }
        });
        return true;
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Returns null when the adunit or listener is missing or the adunit belongs to another
        // partner. Example: partner "facebook" gives null.
        if (adunit != null && listener != null && "columbus".equals(adunit.partner)) {
            return new ColumbusInterInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        if (adunit != null && listener != null && "columbus".equals(adunit.partner)) {
            return new ColumbusRVInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        if (adunit != null && listener != null && "columbus".equals(adunit.partner)) {
            return new ColumbusBannerInstance(adunit, listener);
        }
        return null;
    }
}
