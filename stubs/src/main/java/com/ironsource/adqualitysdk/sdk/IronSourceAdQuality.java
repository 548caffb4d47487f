// Stand-in for the ironSource Ad Quality SDK: initialize reports to the config's listener after a post
// to the main looper, and fails when the app key is empty. Nothing is measured or sent.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

import adstandin.AdFill;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        AdFill.post(() -> {
            ISAdQualityInitListener listener = config.getAdQualityInitListener();
            if (listener == null) return;
            if (appKey == null || appKey.isEmpty()) {
                listener.adQualitySdkInitFailed(ISAdQualityInitError.ILLEGAL_APP_KEY, "app key is empty");
            } else {
                listener.adQualitySdkInitSuccess();
            }
        });
    }
}
