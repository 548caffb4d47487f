/*
 * Adapts the Chartboost SDK to the mediation layer's partner contract. initialize checks the
 * partner config, asks the SDK to start, and later reports the start outcome through the listener.
 * The factory methods build interstitial and rewarded-video instances only for ad units whose
 * partner field is "chartboost". A true return from initialize means only that the start was
 * requested; whether it succeeded arrives afterwards in onInitialized.
 */
package com.velsavan.ad.adapter.chartboost.partner;

import android.app.Application;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.velsavan.ad.adapter.chartboost.interstitial.ChartboostInterInstance;
import com.velsavan.ad.adapter.chartboost.rewardedvideo.ChartboostRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceChartboost extends PartnerInstance {

    @Override
    public boolean initialize(Context context, AdPartner config, OnInitializeListener listener) {
        // AppId, AppSignature
        if (config == null || config.appId == null || config.appSignature == null) {
            // A missing config, appId or appSignature stops here before the SDK is touched. On
            // this path the listener is never called, so callers learn of the failure only from
            // the false return.
            LogTool.e("tortanix", "ChartboostPartner invalid partner config.");
            return false;
        }

        // The callback maps any non-null StartError to onInitialized(false); with no error the
        // partner is reported ready.
        Chartboost.startWithAppId(context, config.appId, config.appSignature, new StartCallback() {
            @Override
            public void onStartCompleted(StartError startError) {
                if (startError != null) {
                    listener.onInitialized(false);
                } else {
                    listener.onInitialized(true);
                }
            }
        });

        // Verbose SDK logging is switched on for every non-production build. This runs right after
        // the start request, without waiting for the start callback.
        if (!ZenApp.INSTANCE.isProduction()) {
            Chartboost.setLoggingLevel(LoggingLevel.ALL);
        }

        return true;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallback() {
        return null;
    }

    @Override
    public String getSDKVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public int getPriority() {
        // Fixed priority value handed to the mediation layer; how it ranks against other partners
        // is decided outside this class.
        return 9;
    }

    @Override
    public String getPartnerName() {
        return "chartboost";
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Ad units that belong to another partner get null, so callers must handle a null
        // instance.
        if ("chartboost".equals(adunit.partner)) {
            return new ChartboostInterInstance(adunit, listener, group);
        } else return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        // Same partner check as createInterstitial; a non-Chartboost ad unit yields null.
        if ("chartboost".equals(adunit.partner)) {
            return new ChartboostRVInstance(adunit, listener, group);
        } else return null;
    }

}
