/*
 * Starts the program with a config for Fyber alone and runs AdapterTestSupport's interstitial
 * round, then its rewarded round, on one activity. It checks that the partner is ready between the
 * two.
 */
package com.velsavan.ad.adapter.fyber;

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

/** Fyber Marketplace: interstitial and rewarded video, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class FyberAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void fyberInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // appId is given here. AdapterPartnerRulesTest starts Fyber with the same field.
        Activity activity = start(config("{\"name\":\"fyber\",\"appId\":\"fyber-app\"}",
                "interstitial", group("", "{\"partner\":\"fyber\",\"id\":\"fyber-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"fyber\",\"id\":\"fyber-rv\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // Checked after the interstitial round, because enabling that type is what initialised the
        // partner.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("fyber"));
        // Reuses the activity and the partner that is already initialised.
        showsFullscreen("rewardedVideo", activity);
    }
}
