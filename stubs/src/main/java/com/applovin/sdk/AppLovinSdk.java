// Stand-in for the AppLovin SDK's entry point (com.applovin.sdk.AppLovinSdk): one instance per
// process; initialize() reports the device's configuration after a post to the main looper. No ad
// server is reached. Load failures and revenue come from adstandin.AdFill, as for the other networks.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.Collections;
import java.util.List;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0";
    static final String TAG = "AppLovinSdk";

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private final AppLovinAdService adService = new AppLovinAdService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        Log.i(TAG, "initialize: " + configuration);
        final AppLovinSdkConfiguration result = AppLovinSdkConfiguration.forDevice(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSdkInitialized(result);
            }
        });
    }

    /** The stand-in mediates no other network: AppLovin itself is the one available. */
    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return Collections.singletonList(new MaxMediatedNetworkInfo("AppLovin", VERSION, VERSION));
    }

    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger: the stand-in has no debugger screen");
    }

    public void showCreativeDebugger() {
        Log.i(TAG, "showCreativeDebugger: the stand-in has no debugger screen");
    }

    // ---- stand-in only: what ad objects need, and the test hooks ----

    /** The application context the SDK was created with (ad views made without a context use it). */
    public static synchronized Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }
}
