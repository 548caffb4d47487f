/*
 * Runs the ad program from its start against a config that the stub server answers under the
 * adgroup "rules", then walks one test through five waterfall rules in turn: quality-level
 * filtering of rewarded units, a sequential interstitial group falling past a failed load,
 * new-user protection lifted by shows, show-rate blocking and recovery, and the per-partner cache
 * cap. Every step works on the one AdManager singleton and its managers, so state carries forward.
 * The two interstitial shows that end protection come before the rated slot's show, and the
 * quality level is set before rewarded video is enabled, because enabling is what caches.
 */
package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.allowNextShow;
import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adstandin.AdFill;

import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.manager.BasePlacementManager;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.AdRoutes;
import stubserver.StubServer;

/** Waterfall rules: sequential groups, quality level, show-rate breaker, new-user protection, cache limitation. */
@RunWith(RobolectricTestRunner.class)
public class AdWaterfallRulesTest {
    /**
     * The numbers here drive the assertions below. protValue 2 matches the two shows that end
     * protection. The rated group's breaker is on with minShowRate 0.5 and minLoadSuccess 1, and
     * its unit is found blocked after its first cached load, before any show. rv-low sits at
     * quality level 0 and rv-high at level 2.
     */
    static final String CONFIG = "{\"tag\":\"zenjoy-ads-3.0\",\"version\":1,\"adgroup_name\":\"rules\","
            + "\"partners\":[{\"name\":\"applovin\",\"useAsMediationProvider\":true}],"
            + "\"interstitial\":{\"newUserProtectionList\":[{\"protType\":0,\"protValue\":2,\"keyword\":\"3:1\"}],\"placements\":["
            + "{\"slot\":\"default\",\"adunitGroup\":{\"seq\":{\"isSequentialCache\":true,\"adunits\":["
            + "{\"partner\":\"applovinMax\",\"id\":\"seq-a\",\"ecpm\":8,\"qualityLevel\":2},{\"partner\":\"applovinMax\",\"id\":\"seq-b\",\"ecpm\":4,\"qualityLevel\":2}]}}},"
            + "{\"slot\":\"rated\",\"adunitGroup\":{\"rated\":{\"showRateConfig\":{\"enabled\":true,\"minShowRate\":0.5,\"minLoadSuccess\":1},"
            + "\"adunits\":[{\"partner\":\"applovinMax\",\"id\":\"rated-a\",\"ecpm\":3,\"ignoreShowRateBlock\":false}]}}}]},"
            + "\"rewardedVideo\":{\"placements\":[{\"slot\":\"default\",\"adunitGroup\":{\"q\":{\"adunits\":["
            + "{\"partner\":\"applovinMax\",\"id\":\"rv-low\",\"ecpm\":2,\"qualityLevel\":0},"
            + "{\"partner\":\"applovinMax\",\"id\":\"rv-high\",\"ecpm\":9,\"qualityLevel\":2}]}}}]}}";

    static {
        // Registers the config for version 1 and adgroup "rules" in the class's static block, so
        // it is in place before the test starts the program and the config is fetched.
        StubServer.shared();
        AdRoutes.putAdConfig(1, "rules", CONFIG);
    }

    /**
     * Joins the adunit ids of the placement's instance array, in array order and separated by
     * spaces, so one assertion can check the whole waterfall, for example "seq-b".
     */
    static String units(Placement placement) {
        StringBuilder ids = new StringBuilder();
        for (AdInstance instance : placement.getAdInstanceArray()) ids.append(instance.adunit.id).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void waterfallRules() throws Exception {
        // Returns only after AdManager is ready and the applovin partner runtime is registered.
        startMainActivity();
        AdManager ads = AdManager.getInstance();
        // The assertions below depend on the rules config, so the test waits until its adgroup
        // name has been applied.
        waitFor("the server's config applied", () -> "rules".equals(AdConfigManager.getInstance().getAdgroupName()));

        // quality level: a level no rewarded unit reaches falls back to 0; level 2 leaves out rv-low
        ads.setQualityLevel(3);
        assertEquals(0, ads.getQualityLevel());
        ads.setQualityLevel(2);
        assertEquals(2, ads.getQualityLevel());
        // Enabling caches the placement, so the level must already be 2 at this point; that leaves
        // rv-high as the only loadable unit.
        enable("rewardedVideo");
        waitFor("rewarded cached", () -> ads.hasRewardedVideo("default"));
        assertEquals("rv-high", units(AdTestSupport.placement("rewardedVideo")));
        // Returns the level to 0, the level rv-low carries, before the later cache-limitation
        // check on that unit.
        ads.setQualityLevel(0);

        // sequential group: seq-a (higher eCPM) is tried first; when it fails, seq-b loads
        AdFill.failNextLoad("seq-a");
        // Set before enabling interstitials, because enabling starts the first load and seq-a,
        // with eCPM 8, is tried before seq-b at 4.
        enable("interstitial");
        Placement sequential = ads.getInterstitialManager().getPlacement("default");
        waitFor("sequential group cached", () -> sequential.getCachedCount() > 0);
        assertEquals("seq-b", units(sequential));

        // new-user protection: protected until two interstitials were shown; MAX started with the keyword's segment
        BasePlacementManager interstitials = ads.getInterstitialManager();
        // No interstitial has been shown yet, so protection still holds.
        assertTrue(interstitials.isNewUserProtectionActivated());
        // The keyword "3:1" reaches MAX's init config as one segment with key 3 and value 1.
        assertEquals("[MaxSegment{key=3, values=[1]}]", PartnerInstanceApplovin.initConfigBuilder.getSegmentCollection().getSegments().toString());
        for (String params : Arrays.asList("first", "second")) {
            waitFor("interstitial ready", () -> ads.hasInterstitial("default"));
            // The two shows follow each other closely, so the 2 s interval is cleared before each
            // one. The wait on a show count of 1, then 2, keeps the second show from starting
            // before the first has been counted.
            allowNextShow();
            CocosWrapper.showInterstitial("default", params);
            waitFor("shown", () -> interstitials.getShowCount() == (params.equals("first") ? 1 : 2));
        }
        // Two shows reach protValue 2.
        assertFalse(interstitials.isNewUserProtectionActivated());

        // show-rate breaker: a unit loaded but never shown is blocked; a show brings it back
        CocosWrapper.setInterstitialEnabled("rated", true);
        Placement rated = interstitials.getPlacement("rated");
        waitFor("rated unit cached", () -> rated.getCachedCount() > 0);
        // Blocked right after its first load, with no show yet, which puts its show rate under the
        // 0.5 minimum.
        assertTrue(AdShowRateManager.isBlocked("rated-a"));
        // The show is attempted only once the ad is ready on the ad thread, so it is not rejected
        // for being unready.
        waitFor("rated ready", rated::hasRuntimeReadyAdOnAdThread);
        allowNextShow();
        CocosWrapper.showInterstitial("rated", "rate");
        waitFor("rated unit recovered", () -> !AdShowRateManager.isBlocked("rated-a"));

        // cache limitation: a partner asked for too many loads within the hour gets no more
        AdInstance idle = AdTestSupport.instance(AdTestSupport.placement("rewardedVideo"), "rv-low");
        // Null means no condition holds this unit back yet.
        assertNull(idle.checkLoadConditions());
        // Every unit in this config uses applovinMax, so recording MAX_CACHES_PER_WINDOW caches
        // for that partner fills its window.
        for (int i = 0; i < AdCacheLimitation.MAX_CACHES_PER_WINDOW; i++) {
            AdCacheLimitation.getInstance().recordAdCache("applovinMax");
        }
        // The load is refused with error code 3, the cache-limitation result that this test
        // expects.
        assertEquals(3, idle.checkLoadConditions().getErrorCode());
    }
}
