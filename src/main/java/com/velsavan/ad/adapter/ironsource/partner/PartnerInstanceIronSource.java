/*
 * Registers ironSource as an ad partner, but initialize starts only the ironSource Ad Quality SDK,
 * and that SDK's init result is what the listener receives. Test mode, the user id and CCPA
 * metadata all go onto one shared config builder. GDPR consent goes straight to the IronSource
 * mediation class instead. The create methods return interstitial and rewarded-video instances for
 * ad units whose partner is "ironSource". The class also supplies itself as an activity lifecycle
 * callback whose handlers are all empty.
 */
package com.velsavan.ad.adapter.ironsource.partner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.velsavan.ad.adapter.ironsource.interstitial.IronSourceInterInstance;
import com.velsavan.ad.adapter.ironsource.rewardedvideo.IronSourceRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;

public class PartnerInstanceIronSource extends PartnerInstance implements Application.ActivityLifecycleCallbacks {
    /**
     * This builder is shared with setUserConsentAccepted. Consent settings made on it reach the SDK
     * only if they are made before initialize calls build().
     */
    ISAdQualityConfig.Builder adQualityConfigBuilder = new ISAdQualityConfig.Builder();

    public PartnerInstanceIronSource() {
    }

    @Override
    public String getPartnerName() {
        return "ironSource";
    }

    @Override
    public String getSDKVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // appId and adType must both be non-null, though only appId is passed to the SDK below.
        if (partner != null && partner.appId != null && partner.adType != null) {
            // Outside production the Ad Quality SDK is put into test mode; nothing in this class
            // sets the flag back to false on the shared builder.
            if (!ZenApp.INSTANCE.isProduction()) {
                adQualityConfigBuilder.setTestMode(true);
            }
            // The user id is read once, when initialize runs.
            adQualityConfigBuilder.setUserId(ZenRuntimeProperties.getUserId());
            // The listener receives true on adQualitySdkInitSuccess and false on
            // adQualitySdkInitFailed; the error and message are only logged.
            ISAdQualityConfig adQualityConfig = adQualityConfigBuilder.addAdQualityInitListener(new ISAdQualityInitListener() {
                @Override
                public void adQualitySdkInitSuccess() {
                    LogTool.d("AdQualityInitListener", "adQualitySdkInitSuccess");
                    if (listener != null) {
                        listener.onInitialized(true);
                    }
                }

                @Override
                public void adQualitySdkInitFailed(ISAdQualityInitError e, String message) {
                    LogTool.d("AdQualityInitListener", "adQualitySdkInitFailed " + e + " message: " + message);
                    if (listener != null) {
                        listener.onInitialized(false);
                    }
                }
            }).build();
            IronSourceAdQuality.getInstance().initialize(context, partner.appId, adQualityConfig);
            // true means init was requested; the real outcome reaches the listener through the Ad
            // Quality callbacks.
            return true;
        }
        // Reached when the partner, its appId or its adType is null.
        LogTool.e("tortanix", "IronSourcePartner, invalid ironsource partner config.");
        return false;
    }

    @Override
    public void setUserConsentAccepted(String type) {
        if (type != null) {
            // Both checks are exact, case-sensitive matches, so any other value, for example
            // "GDPR", changes nothing.
            if (type.equals("gdpr")) {
                // GDPR consent is set on the IronSource mediation class directly, so unlike the
                // CCPA flag it does not depend on the builder or on when initialize ran.
                IronSource.setConsent(true);
            }
            if (type.equals("ccpa")) {
                adQualityConfigBuilder.setMetaData("do_not_sell", "false");
            }
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Null is returned for a missing adunit or listener, or for a partner other than
        // "ironSource", the same string getPartnerName returns.
        if (adunit != null && listener != null && "ironSource".equals(adunit.partner)) {
            return new IronSourceInterInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        if (adunit != null && listener != null && "ironSource".equals(adunit.partner)) {
            return new IronSourceRVInstance(adunit, listener, group);
        }
        return null;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallback() {
        // The framework receives this object itself as the lifecycle callback; since every handler
        // below is empty, the callbacks do nothing.
        return this;
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
