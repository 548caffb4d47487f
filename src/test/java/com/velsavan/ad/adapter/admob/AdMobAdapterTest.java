/*
 * Starts the program with a config that names admob and googleAdManager, of which only admob has
 * adunits. It then runs AdapterTestSupport's interstitial, rewarded, app-open and banner rounds in
 * turn on one activity. It checks partner readiness after the first round and the banner's
 * reported revenue at the end.
 */
package com.velsavan.ad.adapter.admob;

import static net.brilano.GameStart.waitFor;
import static com.velsavan.ad.adapter.AdapterTestSupport.config;
import static com.velsavan.ad.adapter.AdapterTestSupport.group;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsBanner;
import static com.velsavan.ad.adapter.AdapterTestSupport.showsFullscreen;
import static com.velsavan.ad.adapter.AdapterTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.admob.banner.AdMobBannerInstance;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.model.bo.BannerInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adstandin.AdFill;
import stubserver.StubServer;

/** AdMob (and Google Ad Manager, which only initialises): every format it supports, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterTest {
    static {
        // Brings up the shared stub server before the test starts the program.
        StubServer.shared();
    }

    @Test
    public void admobInitialisesAndEachFormatCachesShowsAndReports() throws Exception {
        // config() turns the "banner" key into "banner2". googleAdManager gets no adunit at all.
        Activity activity = start(config("{\"name\":\"admob\"},{\"name\":\"googleAdManager\"}",
                "interstitial", group("", "{\"partner\":\"admob\",\"id\":\"admob-inter\",\"ecpm\":5}"),
                "rewardedVideo", group("", "{\"partner\":\"admob\",\"id\":\"admob-rv\",\"ecpm\":5}"),
                "appOpen", group("", "{\"partner\":\"admob\",\"id\":\"admob-appopen\",\"ecpm\":5}"),
                "banner", group("", "{\"partner\":\"admob\",\"id\":\"admob-banner\",\"ecpm\":1}")));
        // enabling an ad type initialises the partners
        showsFullscreen("interstitial", activity);
        AdPartnerManager partners = AdManager.getInstance().getPartnerManager();
        // admob must already be ready, since its interstitial has just been shown.
        assertTrue(partners.isPartnerIsReadyToUse("admob"));
        // googleAdManager has no adunit to show, so its readiness is polled instead.
        waitFor("googleAdManager ready", () -> partners.isPartnerIsReadyToUse("googleAdManager"));
        showsFullscreen("rewardedVideo", activity);
        showsFullscreen("appOpen", activity);
        // Set before the banner round, so the impression that round triggers carries a revenue of
        // 0.002.
        AdFill.setRevenue("admob-banner", 0.002);
        BannerInstance banner = showsBanner(activity);
        // Must be an AdMob banner; the cast below relies on it to read the revenue.
        assertTrue(banner instanceof AdMobBannerInstance);
        // the banner's impression paid, in micros from the SDK
        assertEquals(0.002, ((AdMobBannerInstance) banner).getRevenue(), 1e-9);
    }
}
