package com.velsavan.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.fairbid.ads.OfferWall;
import com.tortanix.connect.CocosWrapper;
import com.velsavan.tracking.TKTestSupport;

import net.brilano.GameStart;
import net.brilano.ZNativeUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The game starts and shows the offer wall; what the wall credits, or its failure, reaches the game's JS,
 * and the wall's events go to the tracking server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    @Test
    public void creditedAndFailedCurrencyReachTheGame() throws Exception {
        GameStart.launch(null);
        // AppLovin's consent flow is on; the player has given no consent
        CocosWrapper.setAdTypeEnabled("interstitial", true);
        GameStart.waitFor("AppLovin's consent flow", CocosWrapper::isGDPRConsentFlowEnabled);

        // the game's JS
        ZNativeUtil.startOfferWall("player-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OfferWallManager.getInstance().isReady());
        // the wall's rewards go to the player, with no consent made up for them
        assertTrue(GameStart.logged("user player-1, consents []"));

        OfferWall.creditCurrency("coins", "Coins", 25);
        ZNativeUtil.showOfferWall("main", "coins");
        assertEquals("if (onOfferWallRewardSuccess) onOfferWallRewardSuccess(\"\", \"coins\", \"Coins\", 25.000000, \"tx-1\");",
                GameStart.awaitScript("onOfferWallRewardSuccess"));

        OfferWall.failNextCurrencyRequest("currency server unavailable");
        ZNativeUtil.showOfferWall("main", "coins");
        assertEquals("if (onOfferWallRewardFailed) onOfferWallRewardFailed(\"currency server unavailable\");",
                GameStart.awaitScript("onOfferWallRewardFailed"));

        for (String event : new String[]{"offerwall_initialized", "offerwall_did_show", "offerwall_did_dismiss",
                "offerwall_reward_received", "offerwall_reward_failed"}) {
            GameStart.waitFor(event + " tracked", () -> !TKTestSupport.sdkHttpEvents(event).isEmpty());
        }
    }
}
