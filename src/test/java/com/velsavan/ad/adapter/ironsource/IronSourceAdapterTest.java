/*
 * Starts the program with a config for ironSource and runs AdapterTestSupport's interstitial
 * round, then its rewarded round, on one activity. It checks that the partner is ready between the
 * two.
 */
package com.velsavan.ad.adapter.ironsource;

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

/** ironSource (Ad Quality init, demand-only ads): interstitial and rewarded video, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class IronSourceAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void ironsourceInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // The partner entry's adType list names exactly the two formats that this test then shows.
        Activity activity = start(config("{\"name\":\"ironSource\",\"appId\":\"is-app\",\"adType\":[\"interstitial\",\"rewardedVideo\"]}",
                "interstitial", group("", "{\"partner\":\"ironSource\",\"id\":\"is-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"ironSource\",\"id\":\"is-rv\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // Checked after the interstitial round, because enabling that type is what initialised the
        // partner.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("ironSource"));
        // Reuses the activity and the partner that is already initialised.
        showsFullscreen("rewardedVideo", activity);
    }
}
