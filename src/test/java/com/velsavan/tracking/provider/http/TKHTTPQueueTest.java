package com.velsavan.tracking.provider.http;

import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertTrue;

import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenApp;
import com.velsavan.core.util.FileUtil;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.serializable.TKPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ConcurrentLinkedQueue;

import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** The HTTP provider keeps a package while its server fails, retries it, and keeps its queue over a restart. */
@RunWith(RobolectricTestRunner.class)
public class TKHTTPQueueTest {
    static {
        StubServer.shared();
    }

    @After
    public void serverBack() {
        TrackingRoutes.setSdkEventFailing(false);
    }

    private static boolean holdsLevel(TKHTTPQueue queue, int level) {
        for (TKPackage pack : queue.getQueueCopy()) {
            if (pack.getContent().contains("\"event_name\":\"level_start\"") && pack.getContent().contains("\"level\":" + level)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void packageIsKeptRetriedAndSurvivesARestart() throws Exception {
        TKManager manager = startedTracking();
        TKProviderHTTP provider = (TKProviderHTTP) manager.getProvider(TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP);

        TrackingRoutes.setSdkEventFailing(true);
        new TrackingWrapper().trackEvent("level_start", "{\"level\":7}");  // the game's event
        waitFor("package queued", () -> holdsLevel(provider.queue, 7));
        // the server refuses it, and it stays queued
        waitFor("a refused post", () -> TrackingRoutes.getSdkEventRefused() > 0);
        assertTrue(holdsLevel(provider.queue, 7));

        // written to its file a second after the add; a restarted provider reads it back
        String file = "io.zentk.serializable.queue.sdkHTTP";
        waitFor("queue on file", () -> String.valueOf(FileUtil.readObjectFromFile(
                ZenApp.INSTANCE.getApplication(), file, file, ConcurrentLinkedQueue.class)).contains("\"level\":7"));
        TKProviderSDKHTTP restarted = new TKProviderSDKHTTP();
        restarted.initWithModel(ZenApp.INSTANCE.getApplication(), provider.getModel());
        waitFor("restarted queue", () -> holdsLevel(restarted.queue, 7));
        assertTrue(sdkHttpEvents("level_start").isEmpty());

        // the server answers again: the kept package goes out on the next retry
        TrackingRoutes.setSdkEventFailing(false);
        waitFor("retried package", () -> !sdkHttpEvents("level_start").isEmpty());
        waitFor("queue emptied", () -> !holdsLevel(provider.queue, 7));
    }
}
