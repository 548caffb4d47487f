/*
 * Starts the program with a config for Chartboost alone and runs AdapterTestSupport's interstitial
 * round, then its rewarded round, on one activity. It checks that the partner is ready between the
 * two.
 */
package com.velsavan.ad.adapter.chartboost;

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

/** Chartboost: interstitial and rewarded video, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostAdapterTest {
    static {
        StubServer.shared();
    }

    @Test
    public void chartboostInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // A non-empty appSignature is given here. In AdapterPartnerRulesTest, Chartboost with an
        // empty one fails to start.
        Activity activity = start(config("{\"name\":\"chartboost\",\"appId\":\"cb-app\",\"appSignature\":\"cb-signature\"}",
                "interstitial", group("", "{\"partner\":\"chartboost\",\"id\":\"cb-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"chartboost\",\"id\":\"cb-rv\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // Checked after the interstitial round, because enabling that type is what initialised the
        // partner.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("chartboost"));
        // Reuses the activity and the partner that is already initialised.
        showsFullscreen("rewardedVideo", activity);
    }
}
