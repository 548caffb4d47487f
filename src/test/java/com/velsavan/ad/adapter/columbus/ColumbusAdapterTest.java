/*
 * Starts the program with a config for Columbus and runs the interstitial, rewarded and banner
 * rounds on one activity. It then requests bids straight from ColumbusBidRequest, first with no
 * bid set on the server and then with one. The callback appends each answer to a single list, so
 * answers are read by their position.
 */
package com.velsavan.ad.adapter.columbus;

import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsBanner;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.columbus.ad.ColumbusBannerInstance;
import com.velsavan.ad.adapter.columbus.bidding.ColumbusBidRequest;
import com.velsavan.ad.adapter.columbus.bidding.ColumbusBidResponse;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.AdRoutes;
import stubserver.StubServer;

/** Columbus: interstitial, rewarded video and banner, from the program's start; its auction's bid. */
@RunWith(RobolectricTestRunner.class)
public class ColumbusAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void columbusInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // Each of the three formats has one Columbus adunit in its "default" placement.
        Activity activity = start(config("{\"name\":\"columbus\",\"appId\":\"columbus-app\"}",
                "interstitial", group("", "{\"partner\":\"columbus\",\"id\":\"col-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"columbus\",\"id\":\"col-rv\",\"ecpm\":5}"),
                "banner", group("", "{\"partner\":\"columbus\",\"id\":\"col-banner\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // Checked after the first round, because enabling interstitials is what initialised the
        // partner.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("columbus"));
        showsFullscreen("rewardedVideo", activity);
        // The banner round must end with Columbus's own banner type on screen.
        assertTrue(showsBanner(activity) instanceof ColumbusBannerInstance);

        // the Columbus auction (through the server setting) bids what was set for the placement its
        // token names; a placement without a bid gets none
        List<ColumbusBidResponse> bids = new ArrayList<>();
        // No bid has been set for col-rv yet, so the answer delivered is null.
        ColumbusBidRequest.requestBid(activity, "col-rv", bids::add);
        waitFor("no bid answered", () -> bids.size() == 1);
        assertNull(bids.get(0));
        // From here on, the server bids 0.5 for Columbus on col-rv.
        AdRoutes.setBid("columbus", "col-rv", 0.5);
        ColumbusBidRequest.requestBid(activity, "col-rv", bids::add);
        // Waits for a second entry, because the list also holds the first, null answer.
        waitFor("bid answered", () -> bids.size() == 2);
        // The winning response's adm is JSON whose tagId names the placement that was asked for.
        assertEquals("col-rv", new JSONObject(bids.get(1).getAdm()).getString("tagId"));
    }
}
