// Stand-in for the Chartboost SDK's entry point: start completes after a post to the main looper, and
// fails when the app id or signature is empty. No ad server is reached.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

import adstandin.AdFill;

public class Chartboost {
    private static LoggingLevel loggingLevel = LoggingLevel.INTEGRATION;

    private Chartboost() {}

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        AdFill.post(() -> callback.onStartCompleted(appId == null || appId.isEmpty() || appSignature == null
                || appSignature.isEmpty() ? new StartError(StartError.Code.INVALID_CREDENTIALS) : null));
    }

    public static void setLoggingLevel(LoggingLevel level) {
        loggingLevel = level;
    }

    public static String getSDKVersion() {
        return "9.8.3";
    }
}
