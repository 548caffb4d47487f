/*
 * Static bridge between the Cocos JavaScript game and the ad SDK, the ZenApp consent, review and
 * config services, and the Candlestick helper. initAppLovinAdSdk must run first. It posts SDK
 * setup to the UI thread, registers one instance of this class on the default EventBus, and only
 * then sets adInited. Until that flag is true, the guarded ad methods do nothing or return a fixed
 * default, such as false, 0, an empty string, or true for isAdTypeEmpty. Others, such as native,
 * MREC, loadAd, auto-cache, consent and Candlestick calls, forward regardless. Results flow back
 * to JS as scripts evaluated through Cocos2dxJavascriptJavaBridge on the GL thread.
 */
package com.tortanix.connect;

import android.app.Activity;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.wrapper.AdWrapper;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenUserConsentListener;
import com.velsavan.core.message.ZenALSDKInitialized;
import com.velsavan.core.rate.ReviewCallback;
import com.brilano.tortanix.TortaNix;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CocosWrapper extends AdWrapper {
    private static final String TAG = "ZAD, CocosWrapper(G)";
    /**
     * Holds a user id given before initialisation so the init task can apply it; it is only
     * assigned while adInited is false.
     */
    private static String _userId;
    /**
     * Written only inside the UI-thread task, so a caller that checks it right after
     * initAppLovinAdSdk returns may still see false.
     */
    public static boolean adInited = false;
    /**
     * True from the moment promptUserConsent starts until the listener reports either that no
     * prompt was shown or that consent was accepted.
     */
    private static boolean isUserConsentShowing = false;
    /**
     * The only instance this class creates; it exists to receive EventBus events, everything else
     * here is static.
     */
    private static CocosWrapper sEventBusSubscriber;

    /**
     * Does nothing when no activity is available or adInited is already true. The check runs on
     * the caller's thread, while the flag is set later on the UI thread.
     */
    public static void initAppLovinAdSdk() {
        final Activity activity = TortaNix.getActivity();
        if (!adInited && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reuses one subscriber and registers it only if it is not registered yet, so
                    // running the init task again never adds a second subscription.
                    if (CocosWrapper.sEventBusSubscriber == null) {
                        CocosWrapper.sEventBusSubscriber = new CocosWrapper();
                    }
                    if (!EventBus.getDefault().isRegistered(CocosWrapper.sEventBusSubscriber)) {
                        EventBus.getDefault().register(CocosWrapper.sEventBusSubscriber);
                    }
                    // Application-level setup runs before activity-level setup, both taken from
                    // the same activity.
                    AdManager.getInstance().initOnApplicationCreated(activity.getApplication());
                    AdManager.getInstance().initOnActivityCreated(activity);
                    ZenMultiDexApplication.initAdListener();
                    // Set only after both AdManager init calls have returned, so the guarded
                    // methods stay inert until the SDK has been set up.
                    CocosWrapper.adInited = true;
                    // Apply a user id that was set before the ad SDK was initialised.
                    if (CocosWrapper._userId != null) {
                        AdWrapper.setUserId(CocosWrapper._userId);
                    }
                }
            });
        }
    }

    public static boolean isApplovinAdSdkInitialized() {
        return adInited;
    }

    /**
     * Sticky, so a ZenALSDKInitialized posted before registration is still delivered when the
     * subscriber registers. MAIN_ORDERED queues the delivery on the main thread, from where it is
     * passed on to the GL thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onALSdkInitialized(ZenALSDKInitialized event) {
        LogTool.d(TAG, "ZenGameActivity.onALSdkInitialized.");
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public final void run() {
                // JS receives the fixed argument "manual" each time this event arrives.
                Cocos2dxJavascriptJavaBridge.evalString("if (onApplovinSdkInitialized) onApplovinSdkInitialized(\"manual\"); else cc.log(\"JS callback failed because onApplovinSdkInitialized does not exist\");");
            }
        });
    }

    /**
     * Before init the id is both saved for the init task and forwarded at once; after init it is
     * only forwarded. For example, setUserId("u1") followed by init calls AdWrapper.setUserId with
     * u1 twice.
     */
    public static void setUserId(String userId) {
        if (!adInited) {
            _userId = userId;
        }
        AdWrapper.setUserId(userId);
    }

    /**
     * Listeners passed before init are dropped, not queued, so this has to be called again once
     * adInited is true.
     */
    public static void setupAdListeners(AdListener interstitialListener, AdListener rewardedVideoListener, AdBannerListener bannerListener) {
        if (!adInited) {
            return;
        }
        AdWrapper.setupAdListeners(interstitialListener, rewardedVideoListener, bannerListener);
    }

    /**
     * Like every guarded method, this returns silently before init, so a show request made too
     * early is lost rather than retried.
     */
    public static void showAppOpen(String name, String reason) {
        if (!adInited) {
            return;
        }
        AdWrapper.showAppOpen(name, reason);
    }

    public static void showAppOpenWithTimeout(String name, String reason, float timeoutSec) {
        if (!adInited) {
            return;
        }
        AdWrapper.showAppOpenWithTimeout(name, reason, timeoutSec);
    }

    public static void showInterstitial(String name, String reason) {
        if (!adInited) {
            return;
        }
        AdWrapper.showInterstitial(name, reason);
    }

    public static void showRewardedVideo(String name, String reason) {
        if (!adInited) {
            return;
        }
        AdWrapper.showRewardedVideo(name, reason);
    }

    public static void setAdTypeEnabled(String name, boolean enabled) {
        if (!adInited) {
            return;
        }
        AdWrapper.setAdTypeEnabled(name, enabled);
    }

    public static boolean isAdTypeEnabled(String name) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isAdTypeEnabled(name);
    }

    /**
     * The pre-init default here is true, the opposite of the boolean checks around it, so an
     * uninitialised SDK reports every ad type as empty.
     */
    public static boolean isAdTypeEmpty(String name) {
        if (!adInited) {
            return true;
        }
        return AdWrapper.isAdTypeEmpty(name);
    }

    public static boolean isAppOpenEnabled(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isAppOpenEnabled(reason);
    }

    public static void setAppOpenEnabled(String reason, boolean enabled) {
        if (!adInited) {
            return;
        }
        AdWrapper.setAppOpenEnabled(reason, enabled);
    }

    public static boolean isInterstitialEnabled(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isInterstitialEnabled(reason);
    }

    public static void setInterstitialEnabled(String reason, boolean enabled) {
        if (!adInited) {
            return;
        }
        AdWrapper.setInterstitialEnabled(reason, enabled);
    }

    public static boolean isRewardedVideoEnabled(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isRewardedVideoEnabled(reason);
    }

    public static void setRewardedVideoEnabled(String reason, boolean enabled) {
        if (!adInited) {
            return;
        }
        AdWrapper.setRewardedVideoEnabled(reason, enabled);
    }

    public static boolean hasAppOpen(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.hasAppOpen(reason);
    }

    /**
     * Returns 0.0 before init; after init, whatever AdWrapper reports for that reason.
     */
    public static float getAppOpenEcpm(String reason) {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getAppOpenEcpm(reason);
    }

    public static boolean hasInterstitial(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.hasInterstitial(reason);
    }

    public static float getInterstitialEcpm(String reason) {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getInterstitialEcpm(reason);
    }

    public static boolean hasRewardedVideo(String reason) {
        if (!adInited) {
            return false;
        }
        return AdWrapper.hasRewardedVideo(reason);
    }

    public static float getRewardedVideoEcpm(String reason) {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getRewardedVideoEcpm(reason);
    }

    /**
     * Empty string before init.
     */
    public static String getAdInfo() {
        if (!adInited) {
            return "";
        }
        return AdWrapper.getAdInfo();
    }

    public static float getBannerHeight() {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getBannerHeight();
    }

    public static boolean hasNativeAd() {
        if (!adInited) {
            return false;
        }
        return AdWrapper.hasNativeAd();
    }

    /**
     * Passes posY through unchanged. Like the other native and MREC show, hide and showing calls,
     * it does not check adInited.
     */
    public static void showNativeAd(int posY) {
        AdWrapper.showNativeTopPopup(posY);
    }

    public static void hideNativeAd() {
        AdWrapper.hideNative();
    }

    public static boolean isNativeAdShowing() {
        return AdWrapper.isNativeShowing();
    }

    public static float getPredefinedBannerHeightInPixels() {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getPredefinedBannerHeightInPixels();
    }

    public static boolean hasMrecAd() {
        if (!adInited) {
            return false;
        }
        return AdWrapper.hasMrecAd();
    }

    public static void showMrecAd(int posY) {
        AdWrapper.showMrecTopPopup(posY);
    }

    public static void hideMrecAd() {
        AdWrapper.hideMrec();
    }

    public static boolean isMrecAdShowing() {
        return AdWrapper.isMrecShowing();
    }

    public static float getBannerHeightInPixels() {
        if (!adInited) {
            return 0.0f;
        }
        return AdWrapper.getBannerHeightInPixels();
    }

    /**
     * This overload takes no position; the next one passes a vertical position through to
     * AdWrapper. Both are no-ops before init.
     */
    public static void showBanner() {
        if (!adInited) {
            return;
        }
        AdWrapper.showBanner();
    }

    public static void showBanner(int posY) {
        if (!adInited) {
            return;
        }
        AdWrapper.showBanner(posY);
    }

    public static void hideBanner() {
        if (!adInited) {
            return;
        }
        AdWrapper.hideBanner();
    }

    public static boolean isBannerShown() {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isBannerShown();
    }

    public static boolean isBannerShowing() {
        if (!adInited) {
            return false;
        }
        return AdWrapper.isBannerShowing();
    }

    /**
     * An id set before init is discarded, unlike setUserId, which keeps its value for later.
     */
    public static void setAdjustId(String adid) {
        if (!adInited) {
            return;
        }
        AdWrapper.setAdjustId(adid);
    }

    /**
     * Not guarded by adInited; the URL goes straight to ZenApp.
     */
    public static void setGotUserConsentWithUrl(String consentedUrl) {
        com.velsavan.ad.common.LogTool.d(TAG, "setGotUserConsentWithUrl, consentedUrl: " + consentedUrl);
        ZenApp.INSTANCE.setGotUserConsentWithUrl(consentedUrl);
    }

    /**
     * Raises isUserConsentShowing before asking ZenApp, then relays each listener callback to JS
     * on the GL thread.
     */
    public static void promptUserConsent() {
        com.velsavan.ad.common.LogTool.d(TAG, "promptUserConsent");
        isUserConsentShowing = true;
        ZenApp.INSTANCE.promptUserConsent(AdManager.getInstance().getActivity(), new ZenUserConsentListener() {
            @Override
            public void onUserConsentPromptedResult(boolean hasShown) {
                com.velsavan.ad.common.LogTool.d(CocosWrapper.TAG, "promptUserConsent.onUserConsentPromptedResult, hasShown: " + hasShown);
                // When the prompt was not shown, the flag drops back to false; when it was shown,
                // it stays true until onUserConsentAccepted.
                if (!hasShown) {
                    CocosWrapper.isUserConsentShowing = false;
                }
                // Sent as a bare JS boolean literal, for example
                // onZenAd3UserConsentPromptedResult(false).
                final String paramHasShown = hasShown ? "true" : "false";
                TortaNix.AsyncRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3UserConsentPromptedResult) onZenAd3UserConsentPromptedResult(%s); else cc.log(\"JS callback failed because onZenAd3UserConsentPromptedResult does not exist\");", paramHasShown));
                    }
                });
            }

            @Override
            public void onUserConsentAccepted() {
                com.velsavan.ad.common.LogTool.d(CocosWrapper.TAG, "promptUserConsent.onUserConsentAccepted");
                // Acceptance always clears the flag, whatever the prompted result said.
                CocosWrapper.isUserConsentShowing = false;
                TortaNix.AsyncRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3UserConsentAccepted) onZenAd3UserConsentAccepted(); else cc.log(\"JS callback failed because onZenAd3UserConsentAccepted does not exist\");", new Object[0]));
                    }
                });
            }
        });
        // Logs the flag after the call returns, so it reflects any change the listener made before
        // that point.
        com.velsavan.ad.common.LogTool.d(TAG, "promptUserConsent, isUserConsentShowing: " + isUserConsentShowing);
    }

    /**
     * Queries ZenApp twice, once for the log and once for the returned value.
     */
    public static boolean isGDPRConsentFlowEnabled() {
        com.velsavan.ad.common.LogTool.d(TAG, "isGDPRConsentFlowEnabled : " + ZenApp.INSTANCE.isGDPRConsentFlowEnabled());
        return ZenApp.INSTANCE.isGDPRConsentFlowEnabled();
    }

    public static void showGDPRConsentFlow() {
        com.velsavan.ad.common.LogTool.d(TAG, "showGDPRConsentFlow");
        ZenApp.INSTANCE.showGDPRConsentFlow();
    }

    public static void showPrivacyPolicy() {
        com.velsavan.ad.common.LogTool.d(TAG, "showPrivacyPolicy");
        ZenApp.INSTANCE.showPrivacyPolicy(AdManager.getInstance().getActivity());
    }

    /**
     * Completion is only logged; no callback reaches JS.
     */
    public static void requestReview(Activity activity) {
        com.velsavan.ad.common.LogTool.d(TAG, "requestReview");
        ZenApp.INSTANCE.requestReview(activity, new ReviewCallback() {
            @Override
            public void onComplete() {
                com.velsavan.ad.common.LogTool.d(CocosWrapper.TAG, "requestReview : Review Completed, Thank You!");
            }
        });
    }

    public static boolean isIsUserConsentShowing() {
        return isUserConsentShowing;
    }

    public static void showDebugView() {
        AdWrapper.showDebugView(AdManager.getInstance().getActivity());
    }

    /**
     * delaySec is passed to ZenApp unchanged.
     */
    public static void reloadConfigFromServer(int delaySec) {
        ZenApp.INSTANCE.reloadConfigFromServer(delaySec);
    }

    /**
     * Posts to the given activity's UI thread, so a null activity throws NullPointerException here
     * before anything is sent.
     */
    public static void sendEmail(final Activity activity, final String address, final String subject, final String body, final boolean withSdkLogAttached) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ZenApp.INSTANCE.sendMail(activity, address, subject, body, withSdkLogAttached);
            }
        });
    }

    public static String getLocationInfo() {
        return TortaNix.getLocationInfo();
    }

    /**
     * Read straight from AdConfigManager, with no adInited check.
     */
    public static int getAdGroupId() {
        return AdConfigManager.getInstance().getAdgroupId();
    }

    public static void startCSFlow(String flowName) {
        CandlestickUtil.startFlow(flowName);
    }

    public static void disconnectCS() {
        CandlestickUtil.disconnectCS();
    }

    /**
     * A null deeplink is ignored instead of forwarded.
     */
    public static void sendDeepLinkToCS(final String deeplink) {
        if (deeplink != null) {
            CandlestickUtil.sendDeepLinkToCS(deeplink);
        }
    }

    public static void reportOfferStatus(String offerId, String offerStatus, String lootboxId, String lootboxReward) {
        CandlestickUtil.reportOfferStatus(offerId, offerStatus, lootboxId, lootboxReward);
    }

    public static String getGoogleAppSetId() {
        return CandlestickUtil.getGoogleAppSetId();
    }

    public static void setReadyForNativeCallback() {
        CandlestickUtil.setReadyForNativeCallback();
    }

    public static void sendGroupStatus(boolean isUserInGroup, String subsId) {
        CandlestickUtil.sendGroupStatus(isUserInGroup, subsId);
    }

    public static boolean isVPNConnected() {
        // Returns false when mainActivity is null, without asking ZenApp.
        if (mainActivity != null) {
            return ZenApp.INSTANCE.isVpnConnected(mainActivity);
        }
        return false;
    }

    /**
     * The auto-cache setting goes straight to AdManager, even before init.
     */
    public static void setAdAutoCache(String adName, boolean enabled) {
        AdManager.getInstance().setAutoCache(adName, enabled);
    }

    public static boolean isAdAutoCache(String adName) {
        return AdManager.getInstance().isAutoCacheEnabled(adName);
    }

    // Escapes the text for use inside a JS string literal (JSON quoting without the outer quotes).
    private static String processEscapeCharacter(String err) {
        // Null yields an empty string. Otherwise the text is JSON-quoted with the outer quotes
        // stripped, so errMsg=no "fill" becomes errMsg=no \"fill\".
        if (err == null) {
            return "";
        }
        String processedErr = JSONObject.quote(err);
        return processedErr.substring(1, processedErr.length() - 1);
    }

    /**
     * Loads through AdManager and reports the outcome to JS as onAdLoadResult(success, adName,
     * reason, error). adName and reason are placed into the quoted slots as given, and there is no
     * adInited check.
     */
    public static void loadAd(final String adName, final String reason) {
        AdManager.getInstance().loadAd(adName, reason, new AdLoadCallback() {
            @Override
            public void onLoadSuccess() {
                TortaNix.AsyncRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful load always sends an empty error string.
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onAdLoadResult) onAdLoadResult(%s, \"%s\", \"%s\", \"%s\"); else cc.log(\"JS callback failed because onAdLoadResult does not exist\");", "true", adName, reason, ""));
                    }
                });
            }

            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                // Error code 1200 is reported to the client as a successful load.
                boolean success = errCode == AdError.ERROR_CODE_ALREADY_LOADED;
                // For example, errCode 2 with a null errMsg gives errorCode=2, errMsg=null, which
                // is escaped and sent with success false. The text is also sent when success is
                // true.
                final String fullErrMsg = "errorCode=" + errCode + ", errMsg=" + errMsg;
                TortaNix.AsyncRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onAdLoadResult) onAdLoadResult(%s, \"%s\", \"%s\", \"%s\"); else cc.log(\"JS callback failed because onAdLoadResult does not exist\");", success ? "true" : "false", adName, reason, CocosWrapper.processEscapeCharacter(fullErrMsg)));
                    }
                });
            }
        });
    }

    /**
     * Evaluates the caller's script as is on the GL thread, with no existence check or exception
     * handling around it.
     */
    public static void runJsScript(final String script) {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
