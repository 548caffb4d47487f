/*
 * A static hub reached from anywhere without an instance. Initialize stores the activity, listener
 * and config, and getContext falls back to the application until then, so the preference and id
 * helpers work early. The lifecycle methods pass the activity's callbacks on to AppCharge and the
 * payment channel manager, and activity results also reach the image picker. Deep link and
 * location are stored as an empty string for null, so readers need no null check.
 */
package com.brilano.tortanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.brilano.appcharge.ZenAppCharge;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.social.ZenSocialSDKAdapter;
import com.brilano.tracking.ITrackingProvider;
import com.velsavan.core.ZenApp;
import com.velsavan.iap.appcharge.AppChargePaymentManager;
import com.velsavan.tracking.manager.TKManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's hub: the game activity and its listener, the deep link and location the app received,
 * the local preferences, and the payment, social and tracking parts the activity hands in. Its
 * static state works before Initialize, since the Application and SplashActivity use it first.
 */
public class TortaNix {
    private static final String TAG = "TortaNix";
    /** The preferences file ZenMultiDexApplication reads the first-enter time from. */
    private static final String PREFS_NAME = "first.enter.time.sharedPreferences";

    public static class Config {
        private final String fbAppId;

        public Config(String fbAppId) {
            this.fbAppId = fbAppId;
        }

        public String getFbAppId() {
            return fbAppId;
        }
    }

    /**
     * Bound to the main looper at class load, so posting to it works from any thread.
     */
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());
    private static Activity sActivity;
    private static ZenGameListener sListener;
    private static Config sConfig;
    private static String sDeepLinkURL = "";
    private static String sLocationInfo = "";
    private static String sFileProviderAuthority;
    private static final List<ZenSocialSDKAdapter> sSocialManagers = new ArrayList<>();
    // added from the SDK's init thread, read from the game's
    private static final List<ITrackingProvider> sTrackingProviders = new CopyOnWriteArrayList<>();

    /**
     * Must run before getConfig or getAdjustAdid give real values; a second call replaces all
     * three.
     */
    public static void Initialize(Activity activity, ZenGameListener listener, Config config) {
        sActivity = activity;
        sListener = listener;
        sConfig = config;
        ZenLog.print(TAG, "Initialize " + activity);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static Config getConfig() {
        return sConfig;
    }

    // the activity once Initialize ran, the application before
    private static Context getContext() {
        return sActivity != null ? sActivity : ZenApp.INSTANCE.getApplication();
    }

    /** A debuggable build runs the SDK in test mode. */
    public static boolean isProduction(Context context) {
        // A build with FLAG_DEBUGGABLE set gives false; any other gives true.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /** Posted to the main thread, never run inline. */
    public static void AsyncRunOnUiThread(Runnable runnable) {
        // Even when called on the main thread the runnable waits in the queue, so it runs after
        // the current call returns.
        sUiHandler.post(runnable);
    }

    /** Queued on the engine's GL thread, where scripts reach the game. */
    public static void AsyncRunOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }

    public static void SetDeepLinkURL(String url) {
        sDeepLinkURL = url == null ? "" : url;
    }

    public static String GetDeepLinkURL() {
        return sDeepLinkURL;
    }

    public static void setLocationInfo(String locationInfo) {
        sLocationInfo = locationInfo == null ? "" : locationInfo;
    }

    public static String getLocationInfo() {
        return sLocationInfo;
    }

    public static void setFileProviderAuthority(String authority) {
        sFileProviderAuthority = authority;
    }

    public static String readFromLocalPrefs(String key) {
        // A key never written reads as an empty string.
        return getPrefs().getString(key, "");
    }

    public static void writeToLocalPrefs(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background.
        getPrefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPrefs() {
        // Goes through getContext, so it works from the Application before Initialize.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- parts the game activity hands in ----

    public static void AddPaymentChannelsFromConfig(ZenPaymentChannelManagerConfig config) {
        ZenPaymentChannelManager.getInstance().createChannelsFromConfig(config);
    }

    public static void AddSocialManagers(List<ZenSocialSDKAdapter> managers) {
        // Appended and never cleared; adding the same adapters twice keeps both copies.
        sSocialManagers.addAll(managers);
    }

    public static void AddTrackingProviders(List<ITrackingProvider> providers) {
        sTrackingProviders.addAll(providers);
    }

    // ---- the game activity's lifecycle, handed on to payments ----

    public static void onCreate(Bundle savedInstanceState) {
        // AppCharge gets onCreate before the channel manager does.
        ZenAppCharge.getInstance().onCreate(savedInstanceState);
        ZenPaymentChannelManager.getInstance().onCreate(savedInstanceState);
    }

    public static void onStart() {
        ZenPaymentChannelManager.getInstance().onStart();
    }

    public static void onResume() {
        ZenPaymentChannelManager.getInstance().onResume();
    }

    public static void onPause() {
        ZenPaymentChannelManager.getInstance().onPause();
    }

    public static void onStop() {
        ZenPaymentChannelManager.getInstance().onStop();
    }

    public static void onDestory() {
        ZenPaymentChannelManager.getInstance().onDestory();
    }

    public static void onNewIntent(Intent intent) {
        AppChargePaymentManager.getInstance().onNewIntent(intent);
        ZenPaymentChannelManager.getInstance().onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppCharge sees each result first, and the channel manager gets it only when AppCharge
        // does not claim it.
        if (!ZenAppCharge.getInstance().onActivityResult(requestCode, resultCode, data)) {
            ZenPaymentChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        // The image picker is handed every result, whoever claimed it.
        ZenImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // ---- device and SDK ids ----

    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppPackageName() {
        return getContext().getPackageName();
    }

    public static String getGaid() {
        return TKManager.getInstance().getAdvertisingId();
    }

    public static String getAdjustAdid() {
        // Empty string until Initialize has set a listener.
        return sListener != null ? sListener.getAdjustId() : "";
    }

    /** The first IPv4 address of this device that is not a loopback, or "". */
    public static String getIp() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, with loopback
            // and IPv6 addresses skipped; any exception gives an empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            ZenLog.print(TAG, "getIp failed: " + e);
        }
        return "";
    }
}
