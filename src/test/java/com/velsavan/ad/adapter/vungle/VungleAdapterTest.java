/*
 * Starts the host app with Vungle as the partner, identified by an app id, and one line each for
 * interstitial and rewarded video. The interstitial goes first, since enabling it initialises the
 * partner that the readiness check then expects. The rewarded video follows.
 */
package com.velsavan.ad.adapter.vungle;

import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Vungle: interstitial and rewarded video, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class VungleAdapterTest {
    static {
        // The static block brings up the shared stub server when the class loads, before the test
        // runs.
        StubServer.shared();
    }

    @Test
    public void vungleInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        Activity activity = start(config("{\"name\":\"vungle\",\"appId\":\"vungle-app\"}",
                "interstitial", group("", "{\"partner\":\"vungle\",\"id\":\"vungle-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"vungle\",\"id\":\"vungle-rv\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("vungle"));
        showsFullscreen("rewardedVideo", activity);
    }
}
