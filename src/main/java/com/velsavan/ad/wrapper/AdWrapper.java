/*
 * Exposes the ad operations of the object returned by AdManager.getInstance() as static methods,
 * so callers holding no instance can drive interstitial, rewarded, app-open, banner, MREC and
 * native ads. Apart from setMainActivity, each method looks the instance up on every call and
 * forwards its arguments, returning AdManager's answer unchanged. The only state kept here is
 * mainActivity, which the interstitial, rewarded and app-open show calls pass as the host
 * activity. setMainActivity therefore has to run before those show calls. The listener setup
 * methods are meant to run before ads are loaded or shown.
 */
package com.velsavan.ad.wrapper;

import android.app.Activity;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.AdMrecListener;
import com.velsavan.ad.AdNativeListener;
import com.velsavan.ad.common.LogTool;
import com.velsavan.core.Constants;

/**
 * @desp This provides static methods for AdManager in order to the calls from Unity
 */
public class AdWrapper {

    /**
     * Every interstitial, rewarded-video and app-open show call reads this field. It stays null
     * until setMainActivity runs, and because it is public and static any code can also reassign
     * it directly.
     */
    public static Activity mainActivity = null;

    /**
     * Call this before any show call that depends on mainActivity. A later call replaces the
     * stored activity for every show that follows.
     */
    public static void setMainActivity(Activity mainActivity) {
        AdWrapper.mainActivity = mainActivity;
    }

    /**
     * Registers all three listeners in one chain, so each add call must return an object that
     * accepts the next one. If an earlier add throws, the later listeners are never registered.
     * The exception is only logged, not rethrown.
     */
    public static void setupAdListeners(AdListener interstitialListener, AdListener rewardedVideoListener, AdBannerListener bannerListener) {
        LogTool.e(Constants.TAG, "UnityWrapper init AdManager");
        try {
            AdManager.getInstance().addInterstitialListener(interstitialListener)
                    .addRewardedVideoListener(rewardedVideoListener)
                    .addBannerListener(bannerListener);
            // Success is logged at info level through the core module's LogTool, while the start
            // and failure messages go to the ad module's LogTool at error level.
            com.velsavan.core.LogTool.i(Constants.TAG, "UnityWrapper setupAdListeners done.");
        } catch (Exception e) {
            // Only the exception message is logged, so an exception whose message is null logs the
            // text "null" after the prefix.
            LogTool.e(Constants.TAG, "UnityWrapper init, AdManager init failed with error: " + e.getMessage());
        }
    }

    /**
     * Uses the same catch-and-log handling as setupAdListeners, so the caller never sees a failure
     * here except in the log.
     */
    public static void setupNativeListener(AdNativeListener nativeListener) {
        try {
            AdManager.getInstance().addNativeListener(nativeListener);
            com.velsavan.core.LogTool.i(Constants.TAG, "UnityWrapper setupNativeListener done.");
        } catch (Exception e) {
            LogTool.e(Constants.TAG, "UnityWrapper setupNativeListener failed: " + e.getMessage());
        }
    }

    /**
     * Unlike the other listener setup methods, this has no try block, so any exception from
     * AdManager propagates to the caller.
     */
    public static void setupMrecListener(AdMrecListener mrecListener) {
        AdManager.getInstance().addMrecListener(mrecListener);
    }

    /**
     * @desp called from Unity, in order to enable the auto caching on interstitials
     * @param enabled boolean whether the auto caching is enabled
     */
    public static void setInterstitialAutoCache(boolean enabled) {
        AdManager.getInstance().setInterstitialAutoCache(enabled);
    }

    public static void setRewardedVideoAutoCache(boolean enabled) {
        AdManager.getInstance().setRewardedVideoAutoCache(enabled);
    }

    public static boolean isInterstitialAutoCache() {
        return AdManager.getInstance().isInterstitialAutoCacheEnabled();
    }

    public static boolean isRewardedVideoAutoCache() {
        return AdManager.getInstance().isRewardedVideoAutoCacheEnabled();
    }

    /**
     * @desp called from Unity, in order to set ad auto cache on specific adType
     * @param adType AdType
     * @param enabled boolean whether the auto caching is enabled
     */
    public static void setAdTypeAutoCache(String adType, boolean enabled) {
        AdManager.getInstance().setAutoCache(adType, enabled);
    }

    /**
     * @desp called from Unity, in order to set ad enabled on specific adType
     * @param adType AdType
     * @param enabled boolean whether the ad is enabled
     */
    public static void setAdTypeEnabled(String adType, boolean enabled) {
        AdManager.getInstance().setAdTypeEnabled(adType, enabled);
    }

    /**
     * @desp called from Unity, for checking the adType is enabled on specific placement
     * @param placement String placement
     */
    public static boolean isInterstitialEnabled(String placement) {
        return AdManager.getInstance().isInterstitialEnabled(placement);
    }

    public static boolean isRewardedVideoEnabled(String placement) {
        return AdManager.getInstance().isRewardedVideoEnabled(placement);
    }

    public static void setInterstitialEnabled(String placement, boolean enabled) {
        AdManager.getInstance().setInterstitialEnabled(placement, enabled);
    }

    public static void setRewardedVideoEnabled(String placement, boolean enabled) {
        AdManager.getInstance().setRewardedVideoEnabled(placement, enabled);
    }

    public static boolean isAdTypeAutoCache(String adType) {
        return AdManager.getInstance().isAutoCacheEnabled(adType);
    }

    public static boolean isAdTypeEnabled(String adType) {
        return AdManager.getInstance().isAdTypeEnabled(adType);
    }

    /**
     * @desp called from Unity, for checking the adType is empty on current runtime
     * @param adType AdType
     */
    public static boolean isAdTypeEmpty(String adType) {
        return AdManager.getInstance().isAdTypeEmpty(adType);
    }

    /**
     * @desp called from Unity, load the ad
     * @param adType AdType
     * @param placement String placement
     */
    public static void loadAd(String adType, String placement) {
        // The third argument is always null here, so callers of this wrapper cannot supply it.
        AdManager.getInstance().loadAd(adType, placement, null);
    }

    public static void showInterstitial(String slot, String customParams) {
        // Takes the host activity from the stored mainActivity rather than from a parameter. slot
        // and customParams are forwarded as given.
        AdManager.getInstance().showInterstitial(slot, customParams, mainActivity);
    }

    public static void showRewardedVideo(String slot, String customParams) {
        AdManager.getInstance().showRewardedVideo(slot, customParams,mainActivity);
    }

    public static boolean hasInterstitial(String placement) {
        return AdManager.getInstance().hasInterstitial(placement);
    }

    public static boolean hasRewardedVideo(String placement) {
        return AdManager.getInstance().hasRewardedVideo(placement);
    }

    public static void setAppOpenEnabled(String placement, boolean enabled) {
        AdManager.getInstance().setAppOpenEnabled(placement, enabled);
    }

    public static boolean isAppOpenEnabled(String placement) {
        return AdManager.getInstance().isAppOpenEnabled(placement);
    }

    public static boolean hasAppOpen(String placement) {
        return AdManager.getInstance().hasAppOpen(placement);
    }

    public static void showAppOpen(String slot, String customParams) {
        AdManager.getInstance().showAppOpen(slot, customParams, mainActivity);
    }

    public static void showAppOpenWithTimeout(String slot, String customParams, float timeout) {
        // The float timeout is forwarded unchanged. Its unit and meaning are decided by AdManager,
        // not by this wrapper.
        AdManager.getInstance().showAppOpenWithTimeout(slot, customParams, timeout, mainActivity);
    }

    /**
     * There are two overloads, one taking an int position and one taking none. Each is forwarded
     * to the matching AdManager overload.
     */
    public static void showBanner(int position) {
        AdManager.getInstance().showBanner(position);
    }

    public static void showBanner() {
        AdManager.getInstance().showBanner();
    }

    public static float getBannerHeight() {
        return AdManager.getInstance().getBannerHeight();
    }

    public static float getBannerHeightInPixels() {
        return AdManager.getInstance().getBannerHeightInPixels();
    }

    public static float getPredefinedBannerHeightInPixels() {
        return AdManager.getInstance().getPredefinedBannerHeightInPixels();
    }

    public static void hideBanner() {
        AdManager.getInstance().hideBanner();
    }

    public static boolean isBannerShowing() {
        return AdManager.getInstance().isBannerShowing();
    }

    public static boolean isBannerShown() {
        return AdManager.getInstance().isBannerShown();
    }

    /**
     * Each eCPM getter returns AdManager's float for the given placement without conversion or
     * caching.
     */
    public static float getInterstitialEcpm(String placement) {
        return AdManager.getInstance().getInterstitialEcpm(placement);
    }

    public static float getRewardedVideoEcpm(String placement) {
        return AdManager.getInstance().getRewardedVideoEcpm(placement);
    }

    public static float getAppOpenEcpm(String placement) {
        return AdManager.getInstance().getAppOpenEcpm(placement);
    }

    public static void setAdjustId(String adjustId) {
        AdManager.getInstance().setAdjustId(adjustId);
    }

    public static void setUserId(String userId) {
        AdManager.getInstance().setUserId(userId);
    }

    /**
     * Set ad quality level
     *
     * @param level ad quality level
     */
    public static void setQualityLevel(int level) {
       // The level is forwarded without a range check, so any int reaches AdManager.
       AdManager.getInstance().setQualityLevel(level);
    }

    /**
     * Get ad quality level
     *
     * @return ad quality level
     */
    public static int getQualityLevel() {
        return AdManager.getInstance().getQualityLevel();
    }

    /**
     * Get current ad information
     *
     * @return ad info
     */
    public static String getAdInfo() {
        return AdManager.getInstance().getAdInfo();
    }

    /**
     * Unlike the show calls above, this takes its activity from the caller instead of
     * mainActivity.
     */
    public static void showDebugView(Activity activity) {
        AdManager.getInstance().showDebugView(activity);
    }

    public static void showMrecTopPopup(final int topOffset) {
        // The top offset is forwarded unchanged, without validation here.
        AdManager.getInstance().showMrecTopPopup(topOffset);
    }
    public static void hideMrec() {
        AdManager.getInstance().hideMrec();
    }
    public static boolean isMrecShown() {
        return AdManager.getInstance().isMrecShown();
    }
    public static boolean isMrecShowing() {
        return AdManager.getInstance().isMrecShowing();
    }
    public static boolean hasMrecAd() {
        return AdManager.getInstance().hasMrecAd();
    }

    public static void showNativeTopPopup(final int topOffset) {
        AdManager.getInstance().showNativeTopPopup(topOffset);
    }

    public static void hideNative() {
        AdManager.getInstance().hideNative();
    }
    public static boolean isNativeShown() {
        return AdManager.getInstance().isNativeShown();
    }
    public static boolean isNativeShowing() {
        return AdManager.getInstance().isNativeShowing();
    }
    public static boolean hasNativeAd() {
        return AdManager.getInstance().hasNativeAd();
    }
}
