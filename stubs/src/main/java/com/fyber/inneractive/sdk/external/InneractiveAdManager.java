// Stand-in for the Fyber Marketplace (Inneractive) SDK's entry point: initialize completes after a
// post to the main looper, and reports INVALID_APP_ID when the app id is empty; privacy choices and
// the log level are kept. No ad server is reached.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

import adstandin.AdFill;

public class InneractiveAdManager {
    private static int logLevel;
    private static Boolean gdprConsent;
    private static String usPrivacyString;

    private InneractiveAdManager() {}

    public static String getVersion() {
        return "8.3.5";
    }

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        AdFill.post(() -> listener.onFyberMarketplaceInitialized(appId == null || appId.isEmpty()
                ? OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID
                : OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
