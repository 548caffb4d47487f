// Stand-in for the Columbus ad SDK's entry point: init completes after a post to the main looper, and
// fails when the app key is empty. No ad server is reached.
package com.zeus.gmc.sdk.mobileads.columbus;

import android.content.Context;

import adstandin.AdFill;

public class ColumbusAdSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(String message);
    }

    private ColumbusAdSdk() {}

    public static String getVersion() {
        return "4.0.8";
    }

    public static void init(Context context, String appId, InitListener listener) {
        AdFill.post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onInitFail("app id is empty");
            } else {
                listener.onInitSuccess();
            }
        });
    }
}
