/*
 * Starts the host app with a config that names Mintegral as a partner with an app id and an app
 * key. The config has one ad group each for interstitial and rewarded video, and every line
 * carries a unit id plus a secondary placement id. The interstitial is shown first. Enabling that
 * ad type is what initialises the partner, so the readiness check can only pass after it. The
 * rewarded video then goes through the partner that is already initialised.
 */
package com.velsavan.ad.adapter.mintegral;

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

/** Mintegral: interstitial and rewarded video (unit and placement ids), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MIntegralAdapterTest {
    static {
        // The static initialiser touches the shared stub server when the class loads, so the
        // server exists before the test method starts the app.
        StubServer.shared();
    }

    @Test
    public void mintegralInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        Activity activity = start(config("{\"name\":\"mintegral\",\"appId\":\"mb-app\",\"appKey\":\"mb-key\"}",
                "interstitial", group("", "{\"partner\":\"mintegral\",\"id\":\"mb-inter-unit\",\"ecpm\":5,\"secondaryId\":\"mb-inter-placement\"}"),
                "rewardedVideo", group("", "{\"partner\":\"mintegral\",\"id\":\"mb-rv-unit\",\"ecpm\":5,\"secondaryId\":\"mb-rv-placement\"}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        // The check comes between the two formats, so it shows that the first format alone brought
        // the partner up.
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("mintegral"));
        showsFullscreen("rewardedVideo", activity);
    }
}
