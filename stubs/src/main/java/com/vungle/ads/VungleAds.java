// Stand-in for the Vungle (Liftoff Monetize) SDK's entry point: init completes after a post to the
// main looper, and fails when the app id is empty. No ad server is reached.
package com.vungle.ads;

import android.content.Context;

import adstandin.AdFill;

public class VungleAds {
    private static volatile boolean initialized;

    private VungleAds() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        AdFill.post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onError(new VungleError(VungleError.INVALID_APP_ID, "App id is empty"));
                return;
            }
            initialized = true;
            listener.onSuccess();
        });
    }
}
