package com.velsavan.tracking.message;

import static com.velsavan.tracking.TKTestSupport.facebookEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.velsavan.tracking.manager.TKManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J7 (tracking half): the ad module's revenue messages reach the LTV recorder and the Facebook provider. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenuePaidMessageTest {
    static {
        StubServer.shared();
    }

    @Test
    public void revenueReachesLtvRecorderAndFacebook() throws Exception {
        TKManager manager = startedTracking();

        EventBus.getDefault().post(new AdRevenuePaidDetailMessage(0.02, "applovin", "AppLovin", "INTER", "placement-1"));
        waitFor("facebook ad impression", () -> facebookEvents("adimpression_client").size() == 1);
        JsonObject impression = facebookEvents("adimpression_client").get(0);
        assertEquals(0.02, impression.get("_valueToSum").getAsDouble(), 1e-9);
        assertEquals("max", impression.get("partner").getAsString());
        assertEquals("INTER", impression.get("ad_type").getAsString());
        waitFor("LTV 0.02", () -> Math.abs(manager.getUAC25Recorder().getTodayAdRevenue() - 0.02) < 1e-9);

        // without details: the LTV recorder only
        EventBus.getDefault().post(new AdRevenuePaidMessage(0.01));
        waitFor("LTV 0.03", () -> Math.abs(manager.getUAC25Recorder().getTodayAdRevenue() - 0.03) < 1e-9);
        assertEquals(1, facebookEvents("adimpression_client").size());
    }
}
