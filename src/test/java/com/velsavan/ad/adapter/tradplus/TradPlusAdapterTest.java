/*
 * Starts the host app with TradPlus as its only partner, identified by an app id alone, and one
 * single-line group each for interstitial, rewarded video and banner. The interstitial is shown
 * first because enabling it initialises the partner, and the readiness check relies on that. The
 * two fullscreen formats are then followed by the banner.
 */
package com.velsavan.ad.adapter.tradplus;

import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsBanner;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.tradplus.ad.TradPlusBannerInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** TradPlus (a mediation of its own): interstitial, rewarded video and banner, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class TradPlusAdapterTest {
    static {
        // Loading the class creates the shared stub server ahead of the test method.
        StubServer.shared();
    }

    @Test
    public void tradplusInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        Activity activity = start(config("{\"name\":\"tradplus\",\"appId\":\"tp-app\"}",
                "interstitial", group("", "{\"partner\":\"tradplus\",\"id\":\"tp-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"tradplus\",\"id\":\"tp-rv\",\"ecpm\":5}"),
                "banner", group("", "{\"partner\":\"tradplus\",\"id\":\"tp-banner\",\"ecpm\":5}")));
        // enabling an ad type initialises the partner
        showsFullscreen("interstitial", activity);
        assertTrue(AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("tradplus"));
        showsFullscreen("rewardedVideo", activity);
        // showsBanner returns the banner instance it displayed, and the banner group holds only
        // the tradplus line, so the type check shows that this adapter built the banner.
        assertTrue(showsBanner(activity) instanceof TradPlusBannerInstance);
    }
}
