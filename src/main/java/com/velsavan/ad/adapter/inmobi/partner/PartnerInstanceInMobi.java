/*
 * Registers InMobi as an ad partner. initialize starts the InMobi SDK with the partner's account
 * id and a consent object, and the SDK's asynchronous result is passed on to the listener. The
 * create methods build InMobi interstitial, rewarded-video and banner instances, but only for ad
 * units whose partner field is "inmobi", the same string getPartnerName returns.
 */
package com.velsavan.ad.adapter.inmobi.partner;

import android.content.Context;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.inmobi.banner.InMobiBannerInstance;
import com.velsavan.ad.adapter.inmobi.interstitial.InmobiInterInstance;
import com.velsavan.ad.adapter.inmobi.rewardedvideo.InmobiRVInterInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInstanceInMobi extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "inmobi";
    }

    @Override
    public String getSDKVersion() {
        return InMobiSdk.getVersion();
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // Both the partner and its account id are required; otherwise nothing is initialized and
        // false is returned.
        if (partner != null && partner.accountId != null) {
            JSONObject consentObject = new JSONObject();
            // The consent values are fixed here: consent is always marked available and "gdpr" is
            // always "1", with no input from the caller.
            try {
                consentObject.put("gdpr_consent_available", true);
                consentObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The application context is passed rather than the given context. The listener
            // receives true only when the Error handed back on completion is null, and false
            // otherwise.
            InMobiSdk.init(context.getApplicationContext(), partner.accountId, consentObject, new SdkInitializationListener() {
                @Override
                public void onInitializationComplete(Error error) {
                    if (error != null) {
                        Log.e("tortanix", "InMobi initialization failed with error: " + error.getMessage());
                        if (listener != null) {
                            listener.onInitialized(false);
                        }
                    } else {
                        if (listener != null) {
                            listener.onInitialized(true);
                        }
                    }
                }
            });
            // Log level follows the build mode: DEBUG outside production, ERROR in production. It
            // is set right after init is started, without waiting for the completion callback.
            setVerboseLoggingEnabled(!AdManager.isProduction());
            // true means init was started, not that it succeeded; success or failure arrives later
            // through the listener.
            return true;
        } else {
            LogTool.e("tortanix", "Invalid partner param.");
        }
        return false;
    }

    @Override
    public void setVerboseLoggingEnabled(boolean enabled) {
        if (enabled) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        } else {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.ERROR);
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Returns null unless the ad unit and listener are both present and the ad unit belongs to
        // "inmobi", so callers must handle a null result.
        if (adunit != null && listener != null && "inmobi".equals(adunit.partner)) {
            return new InmobiInterInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        if (adunit != null && listener != null && "inmobi".equals(adunit.partner)) {
            // Rewarded video is served through InMobi's interstitial class; see
            // InmobiRVInterInstance.
            return new InmobiRVInterInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        if (adunit != null && listener != null && "inmobi".equals(adunit.partner)) {
            return new InMobiBannerInstance(adunit, listener);
        }
        return null;
    }

    @Override
    public int getPriority() {
        return 5;
    }
}
