/*
 * Checks rules that individual providers apply to events. Adjust turns an ad revenue event with
 * mediation info into an AdjustAdRevenue record. Facebook sends levels only from the threshold the
 * server sets, while adjust sends only the level in its model. Axon drops a level_start whose
 * level is not numeric. The level test first waits on facebook's private tracking-control flag,
 * read by reflection, so the server threshold is in force before any level is sent.
 */
package com.velsavan.tracking.provider;

import static com.velsavan.tracking.TKTestSupport.facebookEvents;
import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** The providers' own rules that the events rest on. */
@RunWith(RobolectricTestRunner.class)
public class TKProviderRulesTest {
    @BeforeClass
    public static void serverHolds() {
        StubServer.shared();
        // The server sets facebook's level_achieve_start to 4, so facebook skips levels below 4.
        TrackingRoutes.setFbLevelAchieveStart(4);
    }

    /**
     * A trailing comma follows the token in the match, so "level5" cannot also match a longer
     * token that starts the same way.
     */
    private static long adjustEvents(String token) {
        return Adjust.getTrackedEvents().stream().filter(e -> e.toString().contains("token=" + token + ",")).count();
    }

    /** A private field's value; a field not there yet (null owner) throws, which waitFor takes as not yet. */
    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own runtime class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // An unchecked wrapper lets the exception leave the waitFor lambda; holds there counts
            // any RuntimeException as not yet.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void adRevenueEventGoesToAdjustAsAdRevenue() throws Exception {
        TKManager manager = startedTracking();
        JsonObject params = JsonParser.parseString("{\"adunit\":\"inter-1\",\"mediationInfo\":{\"provider\":\"max\","
                + "\"networkName\":\"AppLovin\",\"revenue\":0.012,\"adUnitId\":\"max-unit\"}}").getAsJsonObject();
        // The event goes to adjust alone; its mediationInfo makes it ad revenue instead of a plain
        // event.
        manager.trackEventByProvider("adjust", new TKEvent("inter_revenue_paid", params));
        waitFor("adjust ad revenue", () -> Adjust.getTrackedAdRevenues().size() == 1);
        // The expected text reads source from provider "max", revenue from 0.012, network from
        // networkName, unit from adunit and placement from adUnitId.
        assertEquals("AdjustAdRevenue{source=applovin_max_sdk, revenue=0.012 USD, network=AppLovin, unit=inter-1, placement=max-unit}",
                Adjust.getTrackedAdRevenues().get(0).toString());
    }

    @Test
    public void levelEventsFollowEachProvidersLevelRule() throws Exception {
        TKManager manager = startedTracking();
        // facebook sends levels from the server's level_achieve_start (4) on; adjust only its model's level (5)
        waitFor("facebook control applied", () -> (boolean) field(field(manager.getProvider("facebook"), "mTrackingControl"), "mIsInitialized"));
        manager.trackStandardLevelAchieved(3, new JsonObject());
        manager.trackStandardLevelAchieved(5, new JsonObject());
        waitFor("both levels on the server", () -> sdkHttpEvents("level_achieved").size() == 2);
        // Of levels 3 and 5, adjust sends only level 5, under the token level5.
        assertEquals(1, adjustEvents("level5"));
        assertEquals(1, facebookEvents("fb_mobile_level_achieved").size());
        // Level 3 is below the threshold of 4, so facebook's single event carries 5 as fb_level.
        assertEquals("5", facebookEvents("fb_mobile_level_achieved").get(0).get("fb_level").getAsString());

        // axon's level_start needs a numeric level
        new TrackingWrapper().trackEvent("level_start", "{\"level\":\"abc\"}");  // the game's event
        // sdkHTTP accepts the non-numeric level; its arrival is awaited before checking that axon
        // has no level_start.
        waitFor("level_start on the server", () -> sdkHttpEvents("level_start").size() == 1);
        assertTrue(AppLovinSdk.getInstance(ZenApp.INSTANCE.getApplication()).getEventService().getTrackedEvents().stream()
                .noneMatch(e -> e.name.equals("level_start")));
    }
}
