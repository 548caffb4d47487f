package com.tortanix.connect;

import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brilano.tortanix.TortaNix;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** The game's tracking: the Adjust id the tracking module received reaches the hub. */
@RunWith(RobolectricTestRunner.class)
public class TrackingWrapperTest {
    static {
        StubServer.shared();
    }

    @Test
    public void adjustIdReachesTheHub() throws Exception {
        GameStart.launch(null);
        HostGameApplication.awaitInit();

        // the game's events through TrackingWrapper: TKManagerTest
        waitFor("adjust id", () -> !TrackingWrapper.getAdjustId().isEmpty());
        assertFalse(TortaNix.getAdjustAdid().isEmpty());
        assertEquals(TrackingWrapper.getAdjustId(), TortaNix.getAdjustAdid());
    }
}
