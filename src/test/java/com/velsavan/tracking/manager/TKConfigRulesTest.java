package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.logged;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.tracking.model.bo.TKProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** A tracking config with an unknown provider and an event without model: reported, dropped, the rest works. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoredSdkConfigApplication.class)
public class TKConfigRulesTest {
    static {
        StubServer.shared();
    }

    @Test
    public void unknownProviderAndEventWithoutModelAreReportedAndDropped() throws Exception {
        TKManager manager = startedTracking();

        // the SDK config's tracking section wins over tracking_config.json; mixpanel is left out
        List<String> names = new ArrayList<>();
        for (TKProvider provider : manager.getRegisteredProviders()) names.add(provider.getProviderName());
        assertEquals(List.of("axon", "sdkHTTP"), names);
        ZenModuleValidationResult result = manager.validateModule();
        assertEquals(1, result.getIssues().size());
        assertTrue(result.getIssues().get(0).title.contains("mixpanel"));

        // no purchase model: logged and dropped; the next event still reaches sdkHTTP past its
        // recorder that names the unknown provider
        manager.trackStandardPurchase(0.99f, "USD", new JsonObject());
        new TrackingWrapper().trackEvent("level_start", "{}");  // the game's event
        waitFor("level_start on the server", () -> sdkHttpEvents("level_start").size() == 1);
        assertTrue(sdkHttpEvents("purchase").isEmpty());
        assertTrue(logged("no 'purchase' event recorder registered"));
        assertNull(manager.getProvider("mixpanel"));
    }
}
