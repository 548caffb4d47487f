package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.allowNextShow;
import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static com.velsavan.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** J9: interstitial, rewarded video and app open through AppLovin MAX, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AdFullscreenTest {
    static {
        StubServer.shared();
    }

    @Test
    public void placementsCacheShowReportAndLoadOnRequest() throws Exception {
        Activity activity = startMainActivity();
        AdManager ads = AdManager.getInstance();
        AdTestSupport.RecordingListener inter = new AdTestSupport.RecordingListener();
        AdTestSupport.RecordingListener rewarded = new AdTestSupport.RecordingListener();
        AdTestSupport.RecordingListener appOpen = new AdTestSupport.RecordingListener();
        ads.addInterstitialListener(inter).addRewardedVideoListener(rewarded).addAppOpenListener(appOpen);
        AppLovinSdk.setRevenue("max-interstitial", 0.004);

        // auto-cache: enabling a type caches its placements
        enable("interstitial");
        enable("rewardedVideo");
        assertTrue(ads.isInterstitialEnabled("default"));
        waitFor("interstitial cached", () -> ads.hasInterstitial("default"));
        waitFor("rewarded cached", () -> ads.hasRewardedVideo("default"));
        assertEquals(4.0f, ads.getInterstitialEcpm("default"), 0.001f);
        assertTrue(ads.getAdInfo().contains("interstitial - default"));

        ads.showInterstitial("default", "level-1", activity);
        waitFor("interstitial closed", () -> inter.has("closed:default:level-1:false"));
        assertEquals("opened:default:level-1", inter.events.get(0));
        allowNextShow();
        ads.showRewardedVideo("default", "coins", activity);
        waitFor("rewarded closed with reward", () -> rewarded.has("closed:default:coins:true"));
        allowNextShow();
        ads.showInterstitial("no-such-slot", "x", activity);
        waitFor("open failed", () -> inter.has("openFailed:no-such-slot:x"));

        // auto-cache off: nothing reloads after a show, and loadAd answers its callback
        waitFor("interstitial recached", () -> ads.hasInterstitial("default"));
        ads.setInterstitialAutoCache(false);
        assertFalse(ads.isInterstitialAutoCacheEnabled());
        allowNextShow();
        ads.showInterstitial("default", "level-2", activity);
        waitFor("second interstitial closed", () -> inter.has("closed:default:level-2:false"));
        waitFor("interstitial gone", () -> !ads.hasInterstitial("default"));
        List<String> loads = new ArrayList<>();
        AdLoadCallback callback = new AdLoadCallback() {
            @Override public void onLoadSuccess() { loads.add("success"); }
            @Override public void onLoadFailed(int errorCode, String errorMessage) { loads.add("failed:" + errorCode); }
        };
        AppLovinSdk.failNextLoad("max-interstitial");
        ads.loadInterstitial("default", callback);
        waitFor("failed load reported", () -> loads.size() == 1);
        ads.loadInterstitial("default", callback);
        waitFor("load reported", () -> loads.size() == 2);
        assertEquals("[failed:6, success]", loads.toString());
        assertTrue(ads.hasInterstitial("default"));

        // app open: gives up on time while no ad can come (type disabled), waits for a ready one
        allowNextShow();
        ads.showAppOpenWithTimeout("default", "launch", 1.0f, activity);
        waitFor("app open wait given up", () -> !ads.appOpenShowing && ads.appOpenHandler == null);
        assertTrue(appOpen.events.isEmpty());
        enable("appOpen");
        allowNextShow();
        ads.showAppOpenWithTimeout("default", "resume", 10.0f, activity);
        waitFor("app open closed", () -> appOpen.has("closed:default:resume:false"));
        assertEquals("opened:default:resume", appOpen.events.get(0));

        ads.setAdTypeEnabled("interstitial", false);
        waitFor("interstitial disabled", () -> !ads.isAdTypeEnabled("interstitial"));
    }
}
