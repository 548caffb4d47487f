/*
 * Starts the program with a config for InMobi and runs the interstitial, rewarded and banner
 * rounds of AdapterTestSupport on one activity. It checks that the partner is ready after the
 * first round and that the banner shown is InMobi's own type.
 */
package com.velsavan.ad.adapter.inmobi;

import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsBanner;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.inmobi.banner.InMobiBannerInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** InMobi: interstitial, rewarded video and banner, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class InMobiAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void inmobiInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // InMobi is configured by accountId instead of appId, and each format gets one adunit in
        // its "default" placement.
        Activity activity = start(config("{\"name\":\"inmobi\",\"accountId\":\"inmobi-account\"}",
                "interstitial", group("", "{\"partner\":\"inmobi\",\"id\":\"1001\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"inmobi\",\"id\":\"1002\",\"ecpm\":5}"),
                "banner", group("", "{\"partner\":\"inmobi\",\"id\":\"1003\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // Checked after the interstitial round, because enabling that type is what initialised the
        // partner.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("inmobi"));
        showsFullscreen("rewardedVideo", activity);
        // The banner round must end with InMobi's banner type on screen.
        assertTrue(showsBanner(activity) instanceof InMobiBannerInstance);
    }
}
