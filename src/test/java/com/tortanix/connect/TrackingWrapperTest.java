package com.tortanix.connect;

import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adjust.sdk.Adjust;
import com.brilano.tortanix.TortaNix;
import com.brilano.tracking.ITrackingProvider;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** The game's tracking: an event handed to TrackingWrapper reaches TKManager's providers; the Adjust id reaches the hub. */
@RunWith(RobolectricTestRunner.class)
public class TrackingWrapperTest {
    static {
        StubServer.shared();
    }

    @Test
    public void gameEventsReachTheProviders() throws Exception {
        GameStart.launch(null);
        HostGameApplication.awaitInit();
        ITrackingProvider tracking = new TrackingWrapper();

        tracking.trackEvent("level_start", "{\"level\":7}");
        tracking.trackEvent("level_start", "");
        waitFor("both on the server", () -> sdkHttpEvents("level_start").size() == 2);
        assertEquals(7, sdkHttpEvents("level_start").get(0).getAsJsonObject("params").get("level").getAsInt());
        waitFor("adjust level_start", () -> Adjust.getTrackedEvents().stream().filter(e -> e.toString().contains("token=lstart")).count() == 2);

        waitFor("adjust id", () -> !TrackingWrapper.getAdjustId().isEmpty());
        assertFalse(TortaNix.getAdjustAdid().isEmpty());
        assertEquals(TrackingWrapper.getAdjustId(), TortaNix.getAdjustAdid());
    }
}
