/*
 * Connects the Vungle SDK to the ad framework. It validates the partner config and device, starts
 * the SDK once, forwards consent, and creates interstitial and rewarded instances for ad units
 * whose partner is "vungle". The boolean from initialize only says whether initialization was
 * accepted or started. The real outcome reaches listener.onInitialized later: through the ad
 * worker handler when the SDK is already running, or through Vungle's InitializationListener
 * otherwise.
 */
package com.velsavan.ad.adapter.vungle.partner;

import android.content.Context;
import android.os.Build;

import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.vungle.interstitial.VungleInterInstance;
import com.velsavan.ad.adapter.vungle.rewardedvideo.VungleRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceVungle extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "vungle";
    }

    @Override
    public String getSDKVersion() {
        return "7.7.4";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, final OnInitializeListener listener) {

        // On a null partner or a missing appId, the method returns false without ever calling the
        // listener.
        if (partner == null || partner.appId == null) {
            LogTool.e("tortanix", "Vungle invalid partner config.");
            return false;
        }

        // The device name must equal "x86" exactly. Any other emulator name passes this check, and
        // a match returns false without calling the listener.
        if (Build.DEVICE.equals("x86")) {
            LogTool.e("tortanix", "Vungle is not suitable to initialize on simulator devices.");
            return false;
        }

        if (VungleAds.isInitialized()) {
            LogTool.e("tortanix", "Vungle is already initialized.");
            // The callback is posted to the ad worker handler, so it runs there after initialize
            // has already returned true.
            AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onInitialized(true);
                    }
                }
            });
            return true;
        }

        try {
            LogTool.e("tortanix", "Vungle init...");
            // Initialization uses the application from ZenApp, not the context parameter.
            VungleAds.init(ZenApp.INSTANCE.getApplication(), partner.appId, new InitializationListener() {

                @Override
                public void onSuccess() {
                    LogTool.e("tortanix", "Vungle init succeed");

                    if (listener != null) {
                        listener.onInitialized(true);
                    }
                }

                @Override
                public void onError(VungleError error) {
                    LogTool.e("tortanix", "Vungle init failed : " + error.getLocalizedMessage());

                    if (listener != null) {
                        listener.onInitialized(false);
                    }
                }
            });
            // True means only that initialization was started; success or failure arrives through
            // the listener.
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    @Override
    public void setUserConsentAccepted(String ruleName) {
        if (ruleName != null) {
            // Rule names other than "gdpr" and "ccpa" are ignored, and consent is only ever set to
            // accepted, never withdrawn.
            if (ruleName.equals("gdpr")) {
                VunglePrivacySettings.getGDPRStatus();
                // Uses the SDK's current GDPR message version as the consent version.
                VunglePrivacySettings.setGDPRStatus(true, VunglePrivacySettings.getGDPRMessageVersion());
            }

            if (ruleName.equals("ccpa")) {
                VunglePrivacySettings.setCCPAStatus(true);
            }
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener adLoadListener, AdunitGroup adunitGroup) {
        // Returns null when the ad unit or listener is null or the partner is not "vungle", so
        // callers must handle a null result.
        if (adunit != null && adLoadListener != null && ("vungle".equals(adunit.partner))) {
            return new VungleInterInstance(adunit, adLoadListener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener adLoadListener, AdunitGroup adunitGroup) {
        // Applies the same check as createInterstitial, returning null in the same cases.
        if (adunit != null && adLoadListener != null && ("vungle".equals(adunit.partner))) {
            return new VungleRVInstance(adunit, adLoadListener, adunitGroup);
        }
        return null;
    }
}
