// Stand-in for the TradPlus SDK's entry point: initSdk completes after a post to the main looper and
// calls the init listener (the SDK has no failure callback; an empty app id never completes); privacy
// choices are kept; getTPAdInfo gives the info of the placement's last loaded ad. No server is reached.
package com.tradplus.ads.open;

import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;

import adstandin.AdFill;

public class TradPlusSdk {
    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    private static volatile boolean isInit;
    private static TradPlusInitListener initListener;
    private static boolean openPersonalizedAd = true;
    private static boolean privacyUserAgree;
    private static boolean ccpaDoNotSell;

    private TradPlusSdk() {}

    public static String getSdkVersion() {
        return "13.2.0";
    }

    public static boolean getIsInit() {
        return isInit;
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        initListener = listener;
    }

    public static void initSdk(Context context, String appId) {
        AdFill.post(() -> {
            if (appId == null || appId.isEmpty()) return;
            isInit = true;
            if (initListener != null) initListener.onInitSuccess();
        });
    }

    public static void setOpenPersonalizedAd(boolean open) {
        openPersonalizedAd = open;
    }

    public static void setPrivacyUserAgree(boolean agree) {
        privacyUserAgree = agree;
    }

    public static void setCCPADoNotSell(Context context, boolean doNotSell) {
        ccpaDoNotSell = doNotSell;
    }

    public static TPAdInfo getTPAdInfo(String placementId) {
        return TPAdInfo.lastLoaded(placementId);
    }
}
