// Stand-in for the InMobi SDK's entry point: init completes after a post to the main looper, and
// fails when the account id is empty. No ad server is reached.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

import adstandin.AdFill;

public class InMobiSdk {
    public enum LogLevel {
        NONE, ERROR, DEBUG
    }

    private static LogLevel logLevel = LogLevel.ERROR;

    private InMobiSdk() {}

    public static String getVersion() {
        return "10.8.0";
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        AdFill.post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(accountId == null || accountId.isEmpty()
                        ? new Error("Account id cannot be null or empty") : null);
            }
        });
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
