// Stand-in for the Adjust SDK (not served by the registry). No Adjust server: initSdk gives the
// device an adid (a random id kept in the app's preferences); events and ad revenue tracked after
// initSdk are recorded for a run or a test to read (getTrackedEvents, getTrackedAdRevenues); deep
// links resolve to themselves. A test delivers a deferred deep link with deliverDeferredDeeplink.
package com.adjust.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static String adid;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        SharedPreferences prefs = config.context.getSharedPreferences("adjust", Context.MODE_PRIVATE);
        adid = prefs.getString("adid", null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("adid", adid).apply();
        }
        Log.i(TAG, "initSdk app token " + config.appToken + " in " + config.environment + ", adid " + adid);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "not initialised, event dropped: " + event);
            return;
        }
        trackedEvents.add(event);
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (config == null) {
            Log.w(TAG, "not initialised, ad revenue dropped: " + adRevenue);
            return;
        }
        trackedAdRevenues.add(adRevenue);
    }

    public static void getAdid(OnAdidReadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(currentAdid()));
    }

    /** Answers at once when the adid is known, else after the timeout (ms) with what is known then. */
    public static void getAdidWithTimeout(Context context, long timeoutMillis, OnAdidReadListener listener) {
        long delay = currentAdid() != null ? 0 : timeoutMillis;
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onAdidRead(currentAdid()), delay);
    }

    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkVersionRead("android5.0.0"));
    }

    public static void processAndResolveDeeplink(AdjustDeeplink deeplink, Context context, OnDeeplinkResolvedListener listener) {
        final String link = String.valueOf(deeplink.url);
        Log.i(TAG, "processAndResolveDeeplink " + link);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDeeplinkResolved(link));
    }

    // ---- stand-in only: test hooks ----

    /** Hands a deferred deep link to the configured listener; opens it when the listener asks to. */
    public static boolean deliverDeferredDeeplink(Uri deeplink) {
        AdjustConfig current;
        synchronized (Adjust.class) {
            current = config;
        }
        if (current == null || current.deferredDeeplinkListener == null) {
            return false;
        }
        boolean open = current.deferredDeeplinkListener.launchReceivedDeeplink(deeplink);
        if (open) {
            current.context.startActivity(new Intent(Intent.ACTION_VIEW, deeplink).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return open;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public static synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return new ArrayList<>(trackedAdRevenues);
    }

    private static synchronized String currentAdid() {
        return adid;
    }
}
