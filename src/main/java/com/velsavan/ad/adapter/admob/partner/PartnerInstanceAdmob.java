/*
 * Registers AdMob as an ad partner. It initializes MobileAds with a test-device configuration and
 * reports the outcome through a one-shot trigger, which fails the initialization if the SDK has
 * not finished within 20 seconds. Its factory methods create the app-open, interstitial, rewarded
 * video and banner instances, but only for adunits whose partner is "admob". It also opens a debug
 * list with a button for the GMA Ad Inspector and computes the height of an anchored adaptive
 * banner for the current screen width.
 */
package com.velsavan.ad.adapter.admob.partner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.TestDeviceManager;
import com.velsavan.ad.adapter.admob.appopen.AdmobAppOpenInstance;
import com.velsavan.ad.adapter.admob.banner.AdMobBannerInstance;
import com.velsavan.ad.adapter.admob.interstitial.AdMobInterInstance;
import com.velsavan.ad.adapter.admob.rewardedvideo.AdMobRVInstance;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PartnerInstanceAdmob extends PartnerInstance {

    @Override
    public String getPartnerName() {
        return "admob";
    }

    @Override
    public String getSDKVersion() {
        try {
            // Any exception from the SDK version lookup yields an empty string instead.
            return MobileAds.getVersion().toString();
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }

    @Override
    public void showDebugView() {
        List data = new ArrayList<>();
        data.add(new ButtonItem("GMA Ad Inspector", "Open", v -> {
            // Prefers the top activity so the inspector opens above the current screen, falling
            // back to the manager's activity.
            Activity activity = AdManager.getInstance().getTopActivity();
            if (null == activity) {
                activity = AdManager.getInstance().getActivity();
            }
            if (null == activity) {
                LogTool.e("tortanix", "GMA Ad Inspector failed: activity is null");
                return;
            }
            MobileAds.openAdInspector(activity, error -> {
                if (null != error) {
                    LogTool.e("tortanix", "GMA Ad Inspector failed: " + error.getMessage());
                }
            });
        }));
        // The debug list is launched from the manager's activity, not from the top activity.
        ZenCommonListActivity.startCommonListActivity(data, "AdMob Debug Settings", AdManager.getInstance().getActivity());
    }

    @Override
    public float getAdaptiveBannerHeight() {
        Activity activity = AdManager.getInstance().getActivity();
        if (null == activity) {
            LogTool.i("tortanix", "PartnerInstanceAdmob getAdaptiveBannerHeight failed. Activity is null, admanager is not initialized");
            return 0;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float widthPixels = outMetrics.widthPixels;
        // Pixel width converted to dp and truncated, for example 1080 px at density 2.75 gives
        // 392.7, which becomes 392.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
        // The height comes from the SDK for that width; the method returns 0 when no activity is
        // available.
        return adSize.getHeight();
    }

    @Override
    public boolean isSupportAdaptiveBanner() {
        return true;
    }

    @Override
    public boolean initialize(Context context, AdPartner adPartner, OnInitializeListener listener) {
        // Created before initialization so the 20,000 ms timeout starts counting now.
        final InitializeCallbackTrigger initializeCallbackTrigger = new InitializeCallbackTrigger(listener, 20 * 1000);
        // Appends to the list returned by TestDeviceManager when running on an emulator.
        List<String> testDevices = TestDeviceManager.getInstance().getTestDeviceList();
        if (Utils.isEmulator()) {
            testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                .setTestDeviceIds(testDevices)
                .build();
        // The configuration is installed before initialize so that it applies to every request.
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                LogTool.i("tortanix", "admob init completed. adapters: " + initializationStatus.getAdapterStatusMap());
                // Whichever of completion and the timeout posts first decides the result reported
                // to the listener.
                initializeCallbackTrigger.trigger(true);
            }
        });
        // Returns true at once; the real result reaches the listener through the trigger.
        return true;
    }

    @Override
    public boolean usesAdapterManagedLoadTimeout() {
        return true;
    }


    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Each factory returns null unless both the adunit and the listener are non-null and the
        // adunit's partner is "admob".
        return null != adunit && null != listener && "admob".equals(adunit.partner) ? new AdmobAppOpenInstance(adunit, listener, adunitGroup) : null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        return null != adunit && null != listener && "admob".equals(adunit.partner) ? new AdMobInterInstance(adunit, listener, adunitGroup) : null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        return null != adunit && null != listener && "admob".equals(adunit.partner) ? new AdMobRVInstance(adunit, listener, adunitGroup) : null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        // Banners are created without an AdunitGroup.
        return null != adunit && null != listener && "admob".equals(adunit.partner) ? new AdMobBannerInstance(adunit, listener) : null;
    }

    /**
     * Delivers the initialization result to the listener at most once, whether it comes from the
     * SDK or from the timeout.
     */
    class InitializeCallbackTrigger {
        OnInitializeListener listener;

        public InitializeCallbackTrigger(OnInitializeListener listener, long delayTimeMs) {
            this.listener = listener;
            // The timeout runnable is never cancelled, so after a success it still runs but finds
            // the listener already cleared.
            AdManager.getInstance().getAdWorkerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InitializeCallbackTrigger.this.trigger(false);
                }
            }, delayTimeMs);
        }

        public void trigger(boolean successful) {
            AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Both paths post to the same worker handler, and clearing the listener turns
                    // the second trigger into a no-op.
                    if (null != listener) {
                        listener.onInitialized(successful);
                        listener = null;
                    }
                }
            });
        }
    }
}
