/*
 * Fills the stub server with a profile for player-7 (payback on, one only-once event), one user
 * act event and one LTV threshold, then starts tracking and checks that each of these events
 * arrives exactly once. A single sendUserActEventsByUserId call yields both the payback event,
 * sent to facebook, and the user act event, sent to sdkHTTP. A second call must reach the server
 * again but add no second copy. Ad revenue is then posted on the EventBus three times, with each
 * step awaited on the UAC25 recorder's daily total, and the final counts are taken after a later
 * level_start has arrived.
 */
package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestSupport.facebookEvents;
import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.userltv.TKUserLTVStatisticResponse;
import com.velsavan.tracking.message.AdRevenuePaidMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** Payback events of the user profile, the user act events and the LTV thresholds the server holds. */
@RunWith(RobolectricTestRunner.class)
public class TKServerEventsTest {
    /**
     * Runs once, before tracking starts, so the routes already hold this data when startedTracking
     * reads it.
     */
    @BeforeClass
    public static void serverHolds() {
        StubServer.shared();
        TrackingRoutes.putUserProfile("player-7",
                "{\"payback\":true,\"events\":[{\"event_name\":\"payback_return\",\"only_once\":true}]}");
        TrackingRoutes.putUserActEvents("player-7",
                "[{\"name\":\"d3_active\",\"version\":1,\"in_house\":{\"provider\":\"sdkHTTP\",\"event_name\":\"d3_active\",\"args\":{\"day\":3}}}]");
        TrackingRoutes.setLtvThresholds(
                "[{\"revenue_threshold\":0.05,\"event\":{\"name\":\"ltv_top50\",\"version\":1,\"in_house\":{\"provider\":\"sdkHTTP\",\"event_name\":\"ltv_top50\"}}}]");
    }

    @Test
    public void serverEventsAreTrackedOnce() throws Exception {
        TKManager manager = startedTracking();

        // the user id lets the profile be read: its payback event goes to facebook (auto record);
        // the user act event goes to the SDK's HTTP provider
        manager.sendUserActEventsByUserId("player-7");
        waitFor("payback event", () -> facebookEvents("payback_return").size() == 1);
        // The payback event reaches facebook with "payback" as its registrationMethod.
        assertEquals("payback", facebookEvents("payback_return").get(0).get("registrationMethod").getAsString());
        waitFor("user act event", () -> sdkHttpEvents("d3_active").size() == 1);
        // The args {"day":3} of the user act event arrive on the server under "params".
        assertEquals(3, sdkHttpEvents("d3_active").get(0).getAsJsonObject("params").get("day").getAsInt());

        // The request count is taken first, so the wait below proves that the second call really
        // queried the server.
        int actRequests = TrackingRoutes.received("/api3/get_user_act_event").size();
        manager.sendUserActEventsByUserId("player-7");
        waitFor("second user act request", () -> TrackingRoutes.received("/api3/get_user_act_event").size() > actRequests);

        // LTV: 0.03 + 0.03 crosses the 0.05 threshold once; 0.09 crosses nothing more
        waitFor("LTV statistic", () -> TKUserLTVStatisticResponse.loadUserLTVStatisticResponseFromCache(ZenApp.INSTANCE.getApplication()) != null);
        for (int i = 1; i <= 3; i++) {
            EventBus.getDefault().post(new AdRevenuePaidMessage(0.03));
            double total = 0.03 * i;
            // Each post is awaited before the next one, so the totals go 0.03, 0.06, 0.09 and only
            // the step from 0.03 to 0.06 crosses 0.05. The 1e-9 tolerance absorbs binary rounding
            // in 0.03 * i.
            waitFor("today's revenue " + total, () -> Math.abs(manager.getUAC25Recorder().getTodayAdRevenue() - total) < 1e-9);
        }
        waitFor("LTV event", () -> sdkHttpEvents("ltv_top50").size() == 1);
        // The message carries only an amount, so facebook must get no adimpression_client event.
        assertTrue("revenue without details is no ad impression", facebookEvents("adimpression_client").isEmpty());
        new TrackingWrapper().trackEvent("level_start", "{}");  // the game's event
        waitFor("later event", () -> sdkHttpEvents("level_start").size() == 1);

        // These counts come after level_start was seen, so a duplicate sent before it would show
        // up here.
        assertEquals(1, sdkHttpEvents("d3_active").size());
        assertEquals(1, sdkHttpEvents("ltv_top50").size());
        assertEquals(1, facebookEvents("payback_return").size());
    }
}
