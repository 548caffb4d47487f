/*
 * Starts tracking and waits for the host app's init, so the TKAdjustListener it sets is in place.
 * It then delivers a deferred deep link through Adjust and checks two things: the listener's log
 * line and the sdkHTTP event that carries the link.
 */
package com.velsavan.tracking.provider.adjust;

import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** Adjust's deferred deep link reaches the TKAdjustListener the app set and the SDK's HTTP provider. */
@RunWith(RobolectricTestRunner.class)
public class AdjustDeferredDeeplinkTest {
    static {
        StubServer.shared();
    }

    @Test
    public void deferredDeeplinkReachesTheListener() throws Exception {
        startedTracking();
        // the listener is the one ZenMultiDexApplication set when ZenApp.init completed
        HostGameApplication.awaitInit();

        String link = "solitaire://deferred/offer?id=9";
        // This call is expected to return false, even though the link still goes on to the
        // listener and the server.
        assertFalse(Adjust.deliverDeferredDeeplink(Uri.parse(link)));
        waitFor("listener", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onDeeplinkResponse : " + link)));
        waitFor("deep link event on the server", () -> sdkHttpEvents("adjust_deeplink_resp").size() == 1);
        // The link reaches the server unchanged under params.deeplink.
        assertEquals(link, sdkHttpEvents("adjust_deeplink_resp").get(0).getAsJsonObject("params").get("deeplink").getAsString());
    }
}
