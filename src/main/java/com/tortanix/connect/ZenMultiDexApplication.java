/*
 * Application entry point that initializes ZenApp and related SDKs when the process starts.
 * onCreate registers this object for location info and builds a listener that runs once ZenApp
 * reports its SDK modules. It then starts Play Games services and chooses a ZenApp.init overload
 * based on a stored first-enter time. The ready listener sets up the Adjust deeplink listener and
 * adds a TrackingWrapper to TortaNix. It registers ad listeners only when CocosWrapper.adInited is
 * true.
 */
package com.tortanix.connect;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.games.PlayGamesSdk;
import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.AdMrecListener;
import com.velsavan.ad.AdNativeListener;
import com.velsavan.ad.common.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenAppInfoProtocol;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.tracking.provider.adjust.TKAdjustListener;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.brilano.tracking.ITrackingProvider;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ZenMultiDexApplication extends MultiDexApplication implements ZenAppInfoProtocol {

    private final static String TAG = "ZAPP";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before init, so location info delivered during or after initialization reaches
        // didGetLocationInfo.
        ZenApp.INSTANCE.setAppInfoListener(this);

        ZenApp.SDKInitListener initListener = new ZenApp.SDKInitListener() {
            @Override
            public void onComplete(List<? extends SDKModule> list) {
                // All steps share one try block: an exception in the Adjust or tracking setup
                // skips the ad listener registration that follows, and the error is only printed.
                try {
                    //如果需要初始化广告，请在此处初始化。也可根据上报数据时机，单独封装一个方法，之后主动调用即可。

                    setupTKAdjustListener();

                    List<ITrackingProvider> trackingProviders = new ArrayList<>();
                    trackingProviders.add(new TrackingWrapper());
                    TortaNix.AddTrackingProviders(trackingProviders);

                    // In the code shown, adInited is set only on the first-enter path below,
                    // before init starts; when it is false, no ad listeners are registered here.
                    if (CocosWrapper.adInited) {
                        initAdListener();
                    }
                    LogTool.i(TAG, "TortaNix init completed.");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        PlayGamesSdk.initialize(this);

        SharedPreferences sp = getSharedPreferences("first.enter.time.sharedPreferences", Context.MODE_PRIVATE);
        String firstEnterTime = sp.getString("first.enter.time", null);

        // A missing or empty stored value counts as a first launch: ad state is switched on and
        // the three-argument init is used. Any stored value selects the overload that passes false
        // for its two extra flags.
        if (firstEnterTime == null || firstEnterTime.isEmpty()) {
            CocosWrapper.adInited = true; // 初次进入 设置激活状态为true
            ZenApp.INSTANCE.init(this, TortaNix.isProduction(this), initListener);
        } else {
            ZenApp.INSTANCE.init(this, TortaNix.isProduction(this), false, false, initListener);
        }

    }

    /**
     * Each add call returns the manager, so the calls chain. Rewarded video, app open and
     * interstitial each get a connector labeled with their ad type.
     */
    static public void initAdListener() {

        // 激励视频
        AdManager.getInstance().addRewardedVideoListener(new AdListenerToClientConnnector("RewardedVideo"))
                .addAppOpenListener(new AdListenerToClientConnnector("AppOpen"))
                .addInterstitialListener(new AdListenerToClientConnnector("Interstitial"))
                .addNativeListener(new AdNativeListener() {
                    @Override
                    public void onAdOpened(String adUnitId, String reason) {
                        // A new connector labeled "Native" is made for every callback, so nothing
                        // carries over between native ad events; the Mrec callbacks below work the
                        // same way.
                        AdListenerToClientConnnector connector = new AdListenerToClientConnnector("Native");
                        connector.onAdOpened(adUnitId, reason);
                    }

                    @Override
                    public void onAdOpenFailed(String adUnitId, String errorMessage) {
                        AdListenerToClientConnnector connector = new AdListenerToClientConnnector("Native");
                        connector.onAdOpenFailed(adUnitId, errorMessage);
                    }
                })
                .addMrecListener(new AdMrecListener() {
                    @Override
                    public void onAdOpened(String adUnitId, String reason) {
                        AdListenerToClientConnnector connector = new AdListenerToClientConnnector("Mrec");
                        connector.onAdOpened(adUnitId, reason);
                    }

                    @Override
                    public void onAdOpenFailed(String adUnitId, String errorMessage) {
                        AdListenerToClientConnnector connector = new AdListenerToClientConnnector("Mrec");
                        connector.onAdOpenFailed(adUnitId, errorMessage);
                    }
                })
                .addBannerListener(new AdBannerListener() {
                    @Override
                    public void onAdHeightChanged(final int height) {
                        LogTool.i(TAG, "onBannerHeightChanged: %d", height);

                        // Banner height is pushed to JavaScript on the GL thread. For height 90
                        // the script calls onZenAd3BannerAdHeightChanged("90") if that function
                        // exists, and otherwise logs that it is missing.
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final String str = String.format("if (onZenAd3BannerAdHeightChanged) onZenAd3BannerAdHeightChanged(\"%d\"); else cc.log(\"JS callback failed because onZenAd3BannerAdHeightChanged does not exist\");", height);
                                    Cocos2dxJavascriptJavaBridge.evalString(str);
                                } catch (Exception e) {
                                    // Script evaluation errors are logged here instead of
                                    // propagating on the GL thread.
                                    LogTool.e(TAG, "Exception in CocosWrapper Banner onAdHeightChanged: " + e.toString());
                                }
                            }
                        });
                    }
                });

    }

    static private void setupTKAdjustListener() {
        LogTool.i(TAG, "setupTKAdjustListener");
        // Deeplink responses from Adjust are only logged.
        TKProviderAdjust.setTkAdjustListener(new TKAdjustListener() {
            @Override
            public void onDeeplinkResponse(String s) {
                LogTool.i(TAG, "onDeeplinkResponse : " + s);
            }
        });
    }

    @Override
    public void didGetLocationInfo(String loc) {
        // Location strings from ZenApp are passed to TortaNix unchanged.
        TortaNix.setLocationInfo(loc);
    }
}
