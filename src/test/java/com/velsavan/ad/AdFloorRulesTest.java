/*
 * Checks three floor rules on a served config whose group is "floors" and which has three
 * interstitial placements. Slot "tiers" uses dynamic floor tiers low, mid and high. Slot "ecpm"
 * uses the ecpmMultiplier strategy with multipliers 1.5 and 1.2. Slot "plain" has no dynamic floor
 * and takes its eCPM from the config's top-level floors table. The test queries
 * AdDynamicFloorManager, AdEcpmFloorManager and the partner manager's floors manager directly, and
 * reads floors off AdInstance objects fetched with AdTestSupport.instance.
 */
package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.ad.AdTestSupport.instance;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdDynamicFloorManager;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AdRoutes;
import stubserver.StubServer;

/** Floors: dynamic floor tiers, the eCPM-multiplier floor, the config's floor table. */
@RunWith(RobolectricTestRunner.class)
public class AdFloorRulesTest {
    /**
     * The floors table gives plain-a an eCPM of 7.5, while its adunit entry says 1; the final
     * assertions show which one wins.
     */
    static final String CONFIG = "{\"tag\":\"zenjoy-ads-3.0\",\"version\":1,\"adgroup_name\":\"floors\","
            + "\"partners\":[{\"name\":\"applovin\",\"useAsMediationProvider\":true}],"
            + "\"floors\":[{\"partner\":\"applovinMax\",\"adunit\":\"plain-a\",\"ecpm\":7.5}],"
            + "\"interstitial\":{\"placements\":["
            + "{\"slot\":\"tiers\",\"adunitGroup\":{\"df\":{\"dynamicFloorConfig\":{\"enabled\":true,\"checkInterval\":1},\"adunits\":["
            + "{\"partner\":\"applovinMax\",\"id\":\"tier-low\",\"ecpm\":1,\"floorLevel\":\"low\",\"priority\":0},"
            + "{\"partner\":\"applovinMax\",\"id\":\"tier-mid\",\"ecpm\":3,\"floorLevel\":\"mid\",\"priority\":1},"
            + "{\"partner\":\"applovinMax\",\"id\":\"tier-high\",\"ecpm\":6,\"floorLevel\":\"high\",\"priority\":2}]}}},"
            + "{\"slot\":\"ecpm\",\"adunitGroup\":{\"em\":{\"dynamicFloorConfig\":{\"enabled\":true,\"checkInterval\":1,"
            + "\"floorStrategy\":\"ecpmMultiplier\",\"ecpmMultiplierConfig\":{\"ecpmWindowSize\":5}},\"adunits\":["
            + "{\"partner\":\"applovinMax\",\"id\":\"em-main\",\"ecpm\":2,\"floorLevel\":\"m\",\"priority\":1,\"extraParams\":{\"ecpmMultipliers\":[1.5,1.2]}},"
            + "{\"partner\":\"applovinMax\",\"id\":\"em-backup\",\"floorLevel\":\"b\"}]}}},"
            + "{\"slot\":\"plain\",\"adunitGroup\":{\"p\":{\"adunits\":[{\"partner\":\"applovinMax\",\"id\":\"plain-a\",\"ecpm\":1}]}}}]}}";

    static {
        StubServer.shared();
        // The config is registered before the game starts, so the server serves it under group
        // "floors".
        AdRoutes.putAdConfig(1, "floors", CONFIG);
    }

    @Test
    public void floorsFollowTiersRevenueAndTheFloorTable() throws Exception {
        startMainActivity();
        // The test waits for the served config so placements and instances come from CONFIG and
        // not the bundled file.
        waitFor("the server's config applied", () -> "floors".equals(AdConfigManager.getInstance().getAdgroupName()));
        enable("interstitial");

        // dynamic floor: the middle tier loads with the lowest tier as backup; a failed load moves
        // the saved tier down and lowers the floor by one step
        Placement tiers = AdManager.getInstance().getInterstitialManager().getPlacement("tiers");
        AdInstance mid = instance(tiers, "tier-mid");
        // The lowest tier's floor equals its own eCPM, 1.0.
        assertEquals(1.0f, instance(tiers, "tier-low").getDynamicFloor(), 0f);
        // A failed load for the mid tier's group is recorded directly, without running a real
        // load.
        AdDynamicFloorManager.recordLoadResult(mid.getAdInstanceGroup(), false);
        assertEquals("low", AdDynamicFloorManager.getSavedFloorLevel("interstitial", "tiers", "df"));
        // The expected 2.0 lies between the low tier's eCPM of 1 and the mid tier's 3.
        assertEquals(2.0f, mid.getDynamicFloor(), 0f);

        // eCPM multiplier: round 1 floors at the adunit's eCPM x 1.5, then at paid eCPM x 1.5
        Placement ecpm = AdManager.getInstance().getInterstitialManager().getPlacement("ecpm");
        AdInstance main = instance(ecpm, "em-main");
        // Round one floors at the adunit's eCPM times the first multiplier: 2 × 1.5 = 3.0,
        // compared with a small tolerance for float error.
        assertEquals(3.0f, main.getDynamicFloor(), 1e-6f);
        // em-backup has no eCPM and no multipliers, so its floor stays 0.
        assertEquals(0.0f, instance(ecpm, "em-backup").getDynamicFloor(), 0f);
        // Revenue of 0.004 for one impression is an eCPM of 4 (revenue per thousand), so the next
        // floor is 4 × 1.5 = 6.0.
        AdEcpmFloorManager.getInstance().recordEcpmOnRevenuePaid(0.004, main);
        assertEquals(6.0f, main.getDynamicFloor(), 1e-6f);

        // the config's floor table gives an instance without revenue or dynamic floor its eCPM
        AdInstance plain = instance(AdManager.getInstance().getInterstitialManager().getPlacement("plain"), "plain-a");
        // The floors manager finds plain-a's table entry of 7.5.
        assertEquals(7.5, AdManager.getInstance().getPartnerManager().getFloorsManager().getFloorUnit(plain).ecpm, 0);
        // The instance reports the table's 7.5 rather than its adunit's 1.
        assertEquals(7.5f, plain.getEcpm(), 0f);
    }
}
