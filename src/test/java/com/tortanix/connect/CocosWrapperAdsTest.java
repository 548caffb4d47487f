package com.tortanix.connect;

import static com.velsavan.ad.AdTestSupport.allowNextShow;
import static net.brilano.GameStart.awaitScript;
import static net.brilano.GameStart.scripts;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adstandin.AdFill;

import com.velsavan.ad.AdManager;

import net.brilano.GameStart;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AdRoutes;
import stubserver.StubServer;

/**
 * Through the game's bridge: fullscreen ads shown from the game answer with their onZenAd3* scripts
 * (the game's text quoted into them); an app open wait gives up on time; a load that fails, or names
 * no ad type, answers the game.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosWrapperAdsTest {
    static {
        StubServer.shared();
        // no served ad config: the bundled ad_config.json, whose max-interstitial the failing load names, stays
        AdRoutes.clearAdConfigs();
    }

    @Test
    public void fullscreenAdsLoadAndTogglesAnswerTheGame() {
        GameStart.launch(null);
        waitFor("the ad module", () -> AdManager.getInstance().isReady());

        CocosWrapper.setAdTypeEnabled("interstitial", true);
        CocosWrapper.setAdTypeEnabled("rewardedVideo", true);
        waitFor("interstitial cached", () -> CocosWrapper.hasInterstitial("default"));
        waitFor("rewarded cached", () -> CocosWrapper.hasRewardedVideo("default"));
        assertTrue(CocosWrapper.isAdTypeEnabled("interstitial"));
        assertTrue(CocosWrapper.isInterstitialEnabled("default"));
        assertTrue(CocosWrapper.getInterstitialEcpm("default") > 0);
        assertTrue(CocosWrapper.getAdInfo().contains("interstitial - default"));

        CocosWrapper.showInterstitial("default", "level-1");
        assertEquals("if (onZenAd3InterstitialAdClosed) onZenAd3InterstitialAdClosed(\"default\", \"level-1\", false);"
                + " else cc.log(\"JS callback failed because onZenAd3InterstitialAdClosed does not exist\");",
                awaitScript("onZenAd3InterstitialAdClosed"));
        assertTrue(scripts("onZenAd3InterstitialAdOpened").get(0).contains("(\"default\", \"level-1\")"));
        allowNextShow();
        // the game's text goes quoted into the script, a line separator (which ends a JS string) escaped
        CocosWrapper.showRewardedVideo("default", "say \"hi\"\\\n\u2028");
        assertTrue(awaitScript("onZenAd3RewardedVideoAdClosed").contains("(\"default\", \"say \\\"hi\\\"\\\\\\n\\u2028\", true)"));
        allowNextShow();
        CocosWrapper.showInterstitial("no-such-slot", null);
        assertTrue(awaitScript("onZenAd3InterstitialAdOpenFailed").contains("(\"no-such-slot\", \"\")"));

        // app open: gives up on time while no ad can come (the type is off), then shows a ready one
        allowNextShow();
        CocosWrapper.showAppOpenWithTimeout("default", "launch", 1.0f);
        waitFor("app open wait given up", () -> !AdManager.getInstance().appOpenShowing && AdManager.getInstance().appOpenHandler == null);
        assertTrue(Cocos2dxJavascriptJavaBridge.getScripts().stream().noneMatch(s -> s.contains("onZenAd3AppOpenAd")));
        // another show while it waits makes its next check too frequent, which ends the wait too
        allowNextShow();
        CocosWrapper.showAppOpenWithTimeout("default", "launch", 1.0f);
        waitFor("app open waiting", () -> AdManager.getInstance().appOpenShowing);
        CocosWrapper.showInterstitial("no-such-slot", null);
        waitFor("app open wait ended", () -> !AdManager.getInstance().appOpenShowing && AdManager.getInstance().appOpenHandler == null);
        CocosWrapper.setAdTypeEnabled("appOpen", true);
        waitFor("app open cached", () -> CocosWrapper.hasAppOpen("default"));
        allowNextShow();
        CocosWrapper.showAppOpenWithTimeout("default", "resume", 10.0f);
        assertTrue(awaitScript("onZenAd3AppOpenAdClosed").contains("(\"default\", \"resume\", false)"));

        // auto-cache off: after a show nothing reloads until the game asks, and loadAd answers
        CocosWrapper.setAdAutoCache("interstitial", false);
        assertFalse(CocosWrapper.isAdAutoCache("interstitial"));
        waitFor("interstitial recached", () -> CocosWrapper.hasInterstitial("default"));
        allowNextShow();
        CocosWrapper.showInterstitial("default", "level-2");
        waitFor("second interstitial closed", () -> scripts("onZenAd3InterstitialAdClosed").size() == 2);
        assertFalse(CocosWrapper.hasInterstitial("default"));
        AdFill.failNextLoad("max-interstitial");
        CocosWrapper.loadAd("interstitial", "default");
        assertTrue(awaitScript("onAdLoadResult").contains("onAdLoadResult(false, \"interstitial\", \"default\", \"errorCode=6,"));
        CocosWrapper.loadAd("interstitial", "default");
        waitFor("load result", () -> scripts("onAdLoadResult").size() == 2);
        assertEquals("if (onAdLoadResult) onAdLoadResult(true, \"interstitial\", \"default\", \"\");"
                + " else cc.log(\"JS callback failed because onAdLoadResult does not exist\");", scripts("onAdLoadResult").get(1));
        assertTrue(CocosWrapper.hasInterstitial("default"));
        CocosWrapper.loadAd("popup", "default");
        waitFor("failed load result", () -> scripts("onAdLoadResult").size() == 3);
        assertTrue(scripts("onAdLoadResult").get(2).contains(
                "onAdLoadResult(false, \"popup\", \"default\", \"errorCode=1003, errMsg=No manager found for adType: popup\")"));

        CocosWrapper.setAdTypeEnabled("interstitial", false);
        waitFor("interstitial off", () -> !CocosWrapper.isAdTypeEnabled("interstitial"));
    }
}
