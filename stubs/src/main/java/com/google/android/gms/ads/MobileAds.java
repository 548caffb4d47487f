// Stand-in for the Google Mobile Ads SDK's entry point (com.google.android.gms.ads.MobileAds):
// initialize completes after a post to the main looper; the request configuration is kept; the ad
// inspector has nothing to show and closes at once. No ad server is reached.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import adstandin.AdFill;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static VersionInfo getVersion() {
        return new VersionInfo(24, 4, 0);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdFill.post(() -> {
            if (listener != null) listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        AdFill.post(() -> listener.onAdInspectorClosed(null));
    }
}
