/*
 * Follows the revenue of one rewarded impression and one banner impression through the ad and
 * tracking modules. Served ad configs are cleared so the bundled config applies, AdFill.setRevenue
 * fixes what each unit pays, and a RevenueSubscriber on the EventBus collects the posted messages.
 * The rewarded impression is checked in the message, the daily recorder, the tracking server's
 * event, Facebook's ad impression and the day's LTV. The banner shows revenue held in the
 * accumulator below the 0.005 threshold until a second tracker pushes it past the threshold and
 * sends it.
 */
package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.tracking.TKTestSupport.facebookEvents;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adstandin.AdFill;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.ad.tracking.trackers.AdRevenueAccuTracker;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.message.AdRevenuePaidBase;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.AdRoutes;
import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** An impression's revenue reaches the revenue trackers, the daily recorder and, by its message, tracking. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueTest {
    static {
        StubServer.shared();
        // no served ad config: the bundled ad_config.json, whose units pay what the test sets, stays
        AdRoutes.clearAdConfigs();
    }

    /**
     * Public and static so EventBus can call its subscriber method; it subscribes to the base type
     * but casts, so any other message type would throw. The list is copy-on-write so the test can
     * read it while posts add to it.
     */
    public static class RevenueSubscriber {
        final List<AdRevenuePaidDetailMessage> messages = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onAdRevenuePaid(AdRevenuePaidBase message) {
            messages.add((AdRevenuePaidDetailMessage) message);
        }
    }

    @Test
    public void impressionRevenueIsRecordedTrackedAndPosted() throws Exception {
        Activity activity = startMainActivity();
        AdManager ads = AdManager.getInstance();
        RevenueSubscriber subscriber = new RevenueSubscriber();
        // The subscriber is registered before any ad is shown so the first message is not missed.
        EventBus.getDefault().register(subscriber);
        // Revenue is set by unit name: 0.02 for the rewarded unit and 0.003 for the banner.
        AdFill.setRevenue("max-rewarded", 0.02);
        AdFill.setRevenue("max-banner", 0.003);

        enable("rewardedVideo");
        // The test waits until the rewarded video is cached, so the show call has an ad to
        // display.
        waitFor("rewarded cached", () -> ads.hasRewardedVideo("default"));
        CocosWrapper.showRewardedVideo("default", "coins");
        waitFor("rewarded revenue posted", () -> !subscriber.messages.isEmpty());
        AdRevenuePaidDetailMessage message = subscriber.messages.get(0);
        assertEquals(0.02, message.getRevenue(), 1e-9);
        assertEquals("applovin", message.getAdPlatform());
        AdRevenueTimeRecorder daily = AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(activity);
        // The daily recorder is polled for the same 0.02 under the "rewardedVideo" type.
        waitFor("daily revenue", () -> Math.abs(daily.getDailyRevenueForType("rewardedVideo") - 0.02) < 1e-9);
        // The tracking server must receive an /api3/sdk_event whose event_name is
        // "rewardedVideo_revenue_paid".
        waitFor("revenue event at the tracking server", () -> TrackingRoutes.received("/api3/sdk_event").stream()
                .anyMatch(event -> "rewardedVideo_revenue_paid".equals(event.get("event_name").getAsString())));
        // the tracking module: Facebook's ad impression and the day's LTV
        waitFor("facebook ad impression", () -> facebookEvents("adimpression_client").size() == 1);
        assertEquals(0.02, facebookEvents("adimpression_client").get(0).get("_valueToSum").getAsDouble(), 1e-9);
        assertEquals("max", facebookEvents("adimpression_client").get(0).get("partner").getAsString());
        waitFor("LTV 0.02", () -> Math.abs(TKManager.getInstance().getUAC25Recorder().getTodayAdRevenue() - 0.02) < 1e-9);

        // a banner impression's revenue waits in the accumulator until it reaches 0.005
        CocosWrapper.showBanner(0);
        // The banner adds a second message, so the count reaching 2 marks its arrival.
        waitFor("banner revenue posted", () -> subscriber.messages.size() == 2);
        assertEquals(0.003, subscriber.messages.get(1).getRevenue(), 1e-9);
        SharedPreferences pending = activity.getSharedPreferences("zad_revenue_accumulator", Context.MODE_PRIVATE);
        waitFor("banner revenue accumulated", () -> pending.contains("banner_revenue_paid"));
        // The pending sum is stored as the long bits of a double; 0.003 is below 0.005, so it is
        // held and not sent.
        assertEquals(0.003, Double.longBitsToDouble(pending.getLong("banner_revenue_paid", 0)), 1e-9);
        // A second tracker on the same key and threshold adds another 0.003; the total of 0.006
        // passes 0.005, and send removes the pending entry.
        new AdRevenueAccuTracker(0.005, "banner_revenue_paid", activity).addRevenue(0.003).send();
        assertFalse("sent once past the threshold", pending.contains("banner_revenue_paid"));
        // The daily banner revenue includes the first 0.003, compared with 0.0029 to allow for
        // float error.
        assertTrue(daily.getDailyRevenueForType("banner") > 0.0029);
    }
}
