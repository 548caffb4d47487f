package com.velsavan.ad.adapter.facebook;

import static net.brilano.GameStart.waitFor;
import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.AdRoutes;
import stubserver.StubServer;

/**
 * Audience Network: rewarded video loaded on its own, and an interstitial won in an S2S bidding
 * round with Facebook's bidder token, loaded from the winning payload, its burl fired on impression.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void facebookLoadsOnItsOwnAndFromTheS2SAuctionsPayload() throws Exception {
        Activity activity = start(config("{\"name\":\"facebook\"}",
                "interstitial", group("\"groupType\":\"unifiedS2S\",", "{\"partner\":\"facebook\",\"id\":\"fb-bid-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"facebook\",\"id\":\"fb-rv\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("rewardedVideo", activity);
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("facebook"));

        // the bid server holds Facebook's bid for the placement; a bid without a buyer token loses
        AdRoutes.setBid("facebook", "fb-bid-inter", 8.0);
        showsFullscreen("interstitial", activity);
        waitFor("burl fired", () -> AdRoutes.getBurlHits().stream().anyMatch(hit -> "facebook".equals(hit.get("partner"))));
        Map<String, String> burl = AdRoutes.getBurlHits().stream().filter(hit -> "facebook".equals(hit.get("partner"))).findFirst().get();
        assertEquals(8.0, Double.parseDouble(burl.get("price")), 1e-9);
    }
}
