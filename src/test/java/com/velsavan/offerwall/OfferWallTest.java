package com.velsavan.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.fairbid.ads.OfferWall;
import com.velsavan.tracking.TKTestSupport;

import net.brilano.GameApplication;
import net.brilano.SolitaireJS;
import net.brilano.SplashActivity;
import net.brilano.ZNativeUtil;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubServer;

/**
 * J13: the game starts and shows the offer wall; what the wall credits, or its failure, reaches the game's JS,
 * and the wall's events go to the tracking server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class OfferWallTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    @Test
    public void creditedAndFailedCurrencyReachTheGame() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Robolectric.buildActivity(SolitaireJS.class, shadowOf(splash).getNextStartedActivity()).setup();

        // the game's JS
        ZNativeUtil.startOfferWall("player-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OfferWallManager.getInstance().isReady());

        OfferWall.creditCurrency("coins", "Coins", 25);
        ZNativeUtil.showOfferWall("main", "coins");
        assertEquals("if (onOfferWallRewardSuccess) onOfferWallRewardSuccess(\"\", \"coins\", \"Coins\", 25.000000, \"tx-1\");",
                nextScript());

        OfferWall.failNextCurrencyRequest("currency server unavailable");
        ZNativeUtil.showOfferWall("main", "coins");
        assertEquals("if (onOfferWallRewardFailed) onOfferWallRewardFailed(\"currency server unavailable\");", nextScript());

        for (String event : new String[]{"offerwall_initialized", "offerwall_did_show", "offerwall_did_dismiss",
                "offerwall_reward_received", "offerwall_reward_failed"}) {
            TKTestSupport.waitFor(event + " tracked", 20, () -> !TKTestSupport.sdkHttpEvents(event).isEmpty());
        }
    }

    // the next script the game's JS is given, waited for up to 10 s
    private static String nextScript() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = Cocos2dxJavascriptJavaBridge.getScripts();
            for (String s : scripts) {
                if (s.contains("onOfferWallReward")) {
                    Cocos2dxJavascriptJavaBridge.clearScripts();
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no offer wall result in " + Cocos2dxJavascriptJavaBridge.getScripts());
    }
}
