package com.velsavan.ad.adapter;

import static net.brilano.GameStart.logged;
import static net.brilano.GameStart.waitFor;
import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.enable;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.model.bo.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adstandin.AdFill;
import stubserver.StubServer;

/**
 * The partner rules the adapters rest on: which partners of a config initialise (banned, switched
 * off by the quality level, failing to start, without classes), and a waterfall falling through a
 * network that has no ad to the next one of its group.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterPartnerRulesTest {
    static {
        StubServer.shared();
    }

    @Test
    public void onlyAllowedPartnersInitialiseAndTheWaterfallFallsThrough() throws Exception {
        start(config("{\"name\":\"mintegral\",\"appId\":\"mb-app\",\"appKey\":\"mb-key\"},{\"name\":\"fyber\",\"appId\":\"fyber-app\"},"
                        + "{\"name\":\"vungle\",\"appId\":\"vungle-app\",\"banned\":true},{\"name\":\"inmobi\",\"accountId\":\"inmobi-account\"},"
                        + "{\"name\":\"chartboost\",\"appId\":\"cb-app\",\"appSignature\":\"\"},{\"name\":\"unity\"}",
                "interstitial", group("\"isSequentialCache\":true,",
                        "{\"partner\":\"mintegral\",\"id\":\"mb-unit\",\"secondaryId\":\"mb-placement\",\"ecpm\":9,\"qualityLevel\":1}",
                        "{\"partner\":\"fyber\",\"id\":\"fyber-inter\",\"ecpm\":5,\"qualityLevel\":1}"),
                "rewardedVideo", group("",
                        "{\"partner\":\"vungle\",\"id\":\"vungle-rv\",\"ecpm\":4,\"qualityLevel\":1}",
                        "{\"partner\":\"chartboost\",\"id\":\"cb-rv\",\"ecpm\":3,\"qualityLevel\":1}",
                        "{\"partner\":\"inmobi\",\"id\":\"2001\",\"ecpm\":2,\"qualityLevel\":0}",
                        "{\"partner\":\"unity\",\"id\":\"unity-rv\",\"ecpm\":1,\"qualityLevel\":1}")));
        // the stored quality level, as the application's start applies it: inmobi has no adunit at level 1
        AdQualityManager.getInstance().setQualityLevel(1);
        AdFill.failNextLoad("mb-unit");
        enable("interstitial");

        AdPartnerManager partners = AdManager.getInstance().getPartnerManager();
        waitFor("mintegral and fyber ready", () -> partners.isPartnerIsReadyToUse("mintegral") && partners.isPartnerIsReadyToUse("fyber"));
        waitFor("chartboost's start failure reported", () -> logged("Partner: chartboost initialized with result: false"));
        assertFalse(partners.isPartnerIsReadyToUse("chartboost"));
        assertFalse(partners.getPartnerRuntime("vungle").initialized);
        assertTrue(logged("Skip partner initialize:vungle due to banned by server."));
        assertFalse(partners.getPartnerRuntime("inmobi").initialized);
        assertNull(partners.getPartnerRuntime("unity"));
        assertTrue(logged("Partner unity is not registered"));

        // sequential group: Mintegral (higher eCPM) has no ad, so Fyber, next in the group, loads
        Placement placement = AdManager.getInstance().getInterstitialManager().getPlacement("default");
        waitFor("interstitial cached", () -> placement.getCachedCount() > 0);
        assertEquals(1, placement.getAdInstanceArray().length);
        assertEquals("fyber", placement.getAdInstanceArray()[0].adunit.partner);
    }
}
