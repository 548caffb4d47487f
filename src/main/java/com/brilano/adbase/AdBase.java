/*
 * Sets up a set of ad network SDKs and supplies small helpers for consent, error names and device
 * checks. Each Init*Impl method wraps its SDK setup in a Runnable and hands it to
 * TortaNix.AsyncRunOnUiThread, so the method returns before the SDK work runs. isInEu, which reads
 * the device's default locale, decides whether each network gets GDPR or consent options. Vungle
 * and Chartboost report a finished start to native code through OnSDKInitialized, hopping onto the
 * GL thread first. AdColony rewards leave through the default EventBus, and IronSource gets its
 * rewarded listener registered before its demand-only init.
 */
package com.brilano.adbase;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.millennialmedia.AppInfo;
import com.millennialmedia.MMSDK;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.brilano.adv2.ZAdInterInstanceChartboostListener;
import com.brilano.adv2.ZAdInterRVInstanceIronSourceListener;
import com.brilano.tortanix.TortaNix;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBase {
    private static String TAG = "adbase";

    // Admob

    @SuppressLint("MissingPermission")
    private static void InitAdmobImpl(final String admobAppId) {
        // Any exception from MobileAds.initialize is caught inside the runnable and only printed,
        // so a failed AdMob start never reaches the UI thread's loop or the caller.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    MobileAds.initialize(TortaNix.getActivity(), admobAppId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }

    /**
     * Turns an AdMob load error code into its constant name for logging, comparing against four
     * AdRequest constants in turn; passing AdRequest.ERROR_CODE_NO_FILL returns
     * "ERROR_CODE_NO_FILL", and any code that matches none of the four returns "Unknown Error".
     */
    public static String getAdmobLoadingAdError(int interactionCode) {
        if (interactionCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            return "ERROR_CODE_INTERNAL_ERROR";
        } else if (interactionCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
            return "ERROR_CODE_INVALID_REQUEST";
        } else if (interactionCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            return "ERROR_CODE_NETWORK_ERROR";
        } else if (interactionCode == AdRequest.ERROR_CODE_NO_FILL) {
            return "ERROR_CODE_NO_FILL";
        } else {
            return "Unknown Error";
        }
    }

    // Applovin
    private static void InitApplovinImpl() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The consent call comes after initializeSdk and runs only when isInEu matches;
                // outside that country set no consent value is passed to AppLovin at all.
                AppLovinSdk.initializeSdk(TortaNix.getActivity());
                if (isInEu()) {
                    AppLovinPrivacySettings.setHasUserConsent(true, TortaNix.getActivity());
                }
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }

    // Vungle

    private static boolean isBadDeviceForVungle() {
        // Only an exact Build.DEVICE value of "x86" counts as unsuitable; every other device
        // string returns false.
        if ("x86".equals(Build.DEVICE)) {
            return true;
        }
        return false;
    }

    private static void InitVungleImpl(final String vungleAppId) {
        // This check runs on the calling thread before anything is posted, so on a matching device
        // nothing is queued and "vungle" is never reported to OnSDKInitialized.
        if (AdBase.isBadDeviceForVungle()) {
            Log.e(TAG, "Skip Vungle init... Vungle is not suitable for this device...");
            return;
        }
        Runnable runnable = () -> {
            try {
                // Makes a repeated call harmless: a second run logs at error level and returns
                // without calling Vungle.init again, so no second success callback fires.
                if (Vungle.isInitialized()) {
                    Log.e(TAG, "Vungle is already initialized.");
                    return;
                }
                Log.i(TAG, "Vungle init...");
                // The SDK is given the application context taken from the current activity rather
                // than the activity itself.
                Vungle.init(vungleAppId, TortaNix.getActivity().getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Vungle init succeed");
                        // The native notification is posted through TortaNix.AsyncRunOnGLThread
                        // instead of being made from the thread that runs onSuccess.
                        TortaNix.AsyncRunOnGLThread(() -> {
                            AdBase.OnSDKInitialized("vungle");
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed start is only logged; it never reaches OnSDKInitialized, so
                        // native code hears nothing for Vungle in that case.
                        Log.i(TAG, "Vungle init failed : " + throwable.getLocalizedMessage());
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementReferenceId) {
                        Log.i(TAG, "Vungle auto cached : " + placementReferenceId);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }


    // Aol
    private static void InitAolImpl(final String aolAppId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The site id travels inside an AppInfo that is handed to MMSDK; unlike Vungle
                    // and Chartboost, this setup reports nothing back to native code.
                    AppInfo appInfo = new AppInfo();
                    appInfo.setSiteId(aolAppId);
                    MMSDK.setAppInfo(appInfo);
                    // Consent is marked as required only for countries in the isInEu set;
                    // otherwise setConsentRequired is not called.
                    if (AdBase.isInEu()) {
                        MMSDK.setConsentRequired(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }


    // Inmobi
    private static void InitInmobiImpl(final String adId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AdBase.isInEu()) {
                    JSONObject consentObject = new JSONObject();
                    // If either put throws, the stack trace is printed and InMobiSdk.init still
                    // runs with whatever keys were added before the failure.
                    try {
                        // Provide correct consent value to sdk which is obtained by User
                        consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true);
                        // Provide 0 if GDPR is not applicable and 1 if applicable
                        consentObject.put("gdpr", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    InMobiSdk.init(TortaNix.getActivity(), adId, consentObject);
                } else {
                    // Outside the isInEu set, the two-argument init is used and no consent object
                    // is sent.
                    InMobiSdk.init(TortaNix.getActivity(), adId);
                }
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }

    /**
     * Implemented in native code through JNI; the shown calls pass either "vungle" or "chartboost"
     * as the network name.
     */
    private static native void OnSDKInitialized(String networkName);

    private static void OnAdUnitsInitialized(final String ironSourceAppId, final String[] adUnitsNames) {
        Log.i(TAG, "OnAdUnitsInitialized");
        Runnable runnable = () -> {
            Log.i(TAG, "OnAdUnitsInitialized: run on ui thread");

            // Only the exact names "interstitial" and "rewardedVideo" are recognised; other names
            // in adUnitsNames are not mapped to any unit.
            boolean bAdUnitInterstitial = inArrayString("interstitial", adUnitsNames);
            boolean bAdUnitRewardedVideo = inArrayString("rewardedVideo", adUnitsNames);
            // Recognised units are written from index 0 upward; for {"interstitial",
            // "rewardedVideo"} the array becomes [INTERSTITIAL, REWARDED_VIDEO], and for
            // {"rewardedVideo"} alone nAdUnits becomes 1 and REWARDED_VIDEO lands at index 0.
            IronSource.AD_UNIT[] adUnits = new IronSource.AD_UNIT[adUnitsNames.length];
            int nAdUnits = 0;
            if (bAdUnitInterstitial) {
                nAdUnits += 1;
                adUnits[0] = IronSource.AD_UNIT.INTERSTITIAL;
            }
            if (bAdUnitRewardedVideo) {
                nAdUnits += 1;
                adUnits[nAdUnits - 1] = IronSource.AD_UNIT.REWARDED_VIDEO;
            }

            // The rewarded listener from the ZAdInterRVInstanceIronSourceListener singleton is
            // registered before initISDemandOnly, so it is already in place when the SDK starts.
            IronSource.setISDemandOnlyRewardedVideoListener(ZAdInterRVInstanceIronSourceListener.getInstance().getRewardedListener());
            IronSource.initISDemandOnly(TortaNix.getActivity(), ironSourceAppId, adUnits);
        };

        TortaNix.AsyncRunOnUiThread(runnable);
    }

    private static void InitIronSourceImpl(final String ironSourceAppId, final String[] adUnitsNames) {
    }

    // AdColony

    private static void InitAdColonyImpl(final String appId, final String[] zoneIds) {
        Runnable runnable = () -> {
            // Inside the EU set, AdColony gets options carrying consent string "1" and GDPR marked
            // as required; elsewhere configure runs without options.
            if (AdBase.isInEu()) {
                AdColonyAppOptions options = new AdColonyAppOptions()
                        .setGDPRConsentString("1")
                        .setGDPRRequired(true);
                AdColony.configure(TortaNix.getActivity(), options, appId, zoneIds);
            } else {
                AdColony.configure(TortaNix.getActivity(), appId, zoneIds);
            }
            // Set after configure in both branches; each reward is wrapped in a
            // ZAdEvents.ZAdColonyRewardEvent and posted on the default EventBus, so subscribers
            // elsewhere receive the AdColonyReward object.
            AdColony.setRewardListener(new AdColonyRewardListener() {
                @Override
                public void onReward(final AdColonyReward reward) {
                    EventBus.getDefault().post(new ZAdEvents.ZAdColonyRewardEvent(reward));
                }
            });
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }


    // Chartboost
    private static void InitChartboostImpl(final String chartboostAppId, final String chartboostAppSignature) {
        Runnable runnable = () -> {
            if (AdBase.isInEu()) {
                Chartboost.getPIDataUseConsent().getValue();
                // Only the EU branch sets consent, and it sets it before the delegate is installed
                // and before startWithAppId.
                Chartboost.setPIDataUseConsent(TortaNix.getActivity(), Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);

                // A temporary delegate for the start-up phase: only didInitialize does work, every
                // other callback is empty, and the should* methods return true so requests and
                // displays are allowed. On didInitialize it swaps in the shared
                // ZAdInterInstanceChartboostListener on the GL thread before notifying native
                // code, so callbacks that follow the notification go to the shared listener.
                Chartboost.setDelegate(new ChartboostDelegate() {
                    @Override
                    public void didInitialize() {
                        TortaNix.AsyncRunOnGLThread(() -> {
                            Chartboost.setDelegate(ZAdInterInstanceChartboostListener.getInstance().getChartboostListener());
                            AdBase.OnSDKInitialized("chartboost");
                        });
                    }

                    @Override
                    public void willDisplayInterstitial(String location) {
                    }

                    @Override
                    public void willDisplayVideo(String location) {
                    }

                    @Override
                    public void didClickInterstitial(String location) {
                    }

                    @Override
                    public void didClickRewardedVideo(String location) {
                    }

                    @Override
                    public void didCloseInterstitial(String location) {
                    }

                    @Override
                    public void didCloseRewardedVideo(String location) {
                    }

                    @Override
                    public void didCompleteRewardedVideo(String location, int reward) {
                    }

                    @Override
                    public void didDismissInterstitial(String location) {
                    }

                    @Override
                    public void didCacheInterstitial(String location) {
                    }

                    @Override
                    public void didFailToRecordClick(String location, CBError.CBClickError error) {
                    }

                    @Override
                    public void didDismissRewardedVideo(String location) {
                    }

                    @Override
                    public void didCacheRewardedVideo(String location) {
                    }

                    @Override
                    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public void didDisplayInterstitial(String location) {
                    }

                    @Override
                    public void didDisplayRewardedVideo(String location) {
                    }

                    @Override
                    public void didCacheInPlay(String location) {
                    }

                    @Override
                    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public boolean shouldRequestInterstitial(String location) {
                        return true;
                    }

                    @Override
                    public boolean shouldDisplayInterstitial(String location) {
                        return true;
                    }

                    @Override
                    public boolean shouldDisplayRewardedVideo(String location) {
                        return true;
                    }
                });
                // The delegate is set before startWithAppId, so it is already registered when the
                // SDK reports didInitialize.
                Chartboost.startWithAppId(TortaNix.getActivity(), chartboostAppId, chartboostAppSignature);

            } else {
                // Same start-up delegate as the EU branch; the only difference between the
                // branches is the consent call.
                Chartboost.setDelegate(new ChartboostDelegate() {
                    @Override
                    public void didInitialize() {
                        TortaNix.AsyncRunOnGLThread(() -> {
                            Chartboost.setDelegate(ZAdInterInstanceChartboostListener.getInstance().getChartboostListener());
                            AdBase.OnSDKInitialized("chartboost");
                        });
                    }

                    @Override
                    public void willDisplayInterstitial(String location) {
                    }

                    @Override
                    public void willDisplayVideo(String location) {
                    }

                    @Override
                    public void didClickInterstitial(String location) {
                    }

                    @Override
                    public void didClickRewardedVideo(String location) {
                    }

                    @Override
                    public void didCloseInterstitial(String location) {
                    }

                    @Override
                    public void didCloseRewardedVideo(String location) {
                    }

                    @Override
                    public void didCompleteRewardedVideo(String location, int reward) {
                    }

                    @Override
                    public void didDismissInterstitial(String location) {
                    }

                    @Override
                    public void didCacheInterstitial(String location) {
                    }

                    @Override
                    public void didFailToRecordClick(String location, CBError.CBClickError error) {
                    }

                    @Override
                    public void didDismissRewardedVideo(String location) {
                    }

                    @Override
                    public void didCacheRewardedVideo(String location) {
                    }

                    @Override
                    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public void didDisplayInterstitial(String location) {
                    }

                    @Override
                    public void didDisplayRewardedVideo(String location) {
                    }

                    @Override
                    public void didCacheInPlay(String location) {
                    }

                    @Override
                    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
                    }

                    @Override
                    public boolean shouldRequestInterstitial(String location) {
                        return true;
                    }

                    @Override
                    public boolean shouldDisplayInterstitial(String location) {
                        return true;
                    }

                    @Override
                    public boolean shouldDisplayRewardedVideo(String location) {
                        return true;
                    }
                });
                Chartboost.startWithAppId(TortaNix.getActivity(), chartboostAppId, chartboostAppSignature);
            }
        };
        TortaNix.AsyncRunOnUiThread(runnable);
    }


    // Common

    private static boolean inArrayString(String value, String[] array) {
        // Linear scan that stops at the first element equal to value. An empty array returns
        // false, and null elements simply never match, but value itself must be non-null because
        // equals is called on it.
        boolean bFound = false;
        for (int i = 0; i < array.length; i++) {
            String str = array[i];
            if (value.equals(str)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    public static boolean isInEu() {
        // The country set is rebuilt on every call and includes "GB" alongside the other codes; it
        // is compared against two-letter country codes.
        final Set<String> set = new HashSet<>(Arrays.asList(
                new String[]{"AT", "BE", "BG", "HR", "CY",
                        "CZ", "DK", "EE", "FI", "FR", "DE", "GR",
                        "HU", "IE", "IT", "LV", "LT", "LU", "MT",
                        "NL", "PL", "PT", "RO", "SK", "SI", "ES",
                        "SE", "GB"}));
        // The country comes from the default Locale, not from location, so the result follows the
        // user's language and region setting; a locale without a country matches nothing and
        // returns false.
        String strCountryCode = Locale.getDefault().getCountry().toUpperCase();
        Log.i(TAG, "Check is in eu: " + strCountryCode);
        return set.contains(strCountryCode);
    }

    /**
     * Passes the value straight through from TortaNix with no conversion.
     */
    public static int getBannerAdHeightInPixels() {
        return TortaNix.getBannerAdHeightInPixels();
    }

    public static boolean isBadDevice() {
        // Only these four SDK_INT values are checked; on any other value the method returns false
        // whatever the device is.
        if (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25 || Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {

            // Each flag compares Build.DEVICE for exact equality against a fixed list of device
            // strings; any match in any group makes the method return true.
            boolean bSamsungJ3 = Build.DEVICE.equals("j3y17lte") || Build.DEVICE.equals("j3popeltemtr");
            boolean bSamsungJ5 = Build.DEVICE.equals("on5xelte") || Build.DEVICE.equals("j5y17lte");
            boolean bSamsungJ7 = Build.DEVICE.equals("j7velte") || Build.DEVICE.equals("j7xelte") || Build.DEVICE.equals("j7y17lte") || Build.DEVICE.equals("on7xelte") || Build.DEVICE.equals("j7topeltevzw") || Build.DEVICE.equals("j7topeltespr");

            boolean bSamasungGT5 = Build.DEVICE.equals("gtaxlwifi") || Build.DEVICE.equals("gt58wifi") || Build.DEVICE.equals("gt510wifi");

            boolean bPixel2 = Build.DEVICE.equals("dreamqltesq") || Build.DEVICE.equals("dream2qltesq");
            boolean bPixel2XL = Build.DEVICE.equals("starqltesq") || Build.DEVICE.equals("star2qltesq");

            if (bSamsungJ5 || bSamsungJ7 || bSamsungJ3 || bSamasungGT5 || bPixel2 || bPixel2XL) {
                return true;
            }
        }

        // Reached only on the false path, because a matching device returns before this log line
        // runs.
        Log.i(TAG, "Current device: " + Build.DEVICE);
        return false;
    }
}
