/*
 * Starts tracking against the shared stub server, then sends a custom event through the game's
 * TrackingWrapper, a standard purchase, and an only-once event twice. It checks what each provider
 * recorded: the stub server's sdkHTTP log, the lists of events Adjust and AppLovin tracked, and
 * facebook's events. Delivery is asynchronous, so each check goes through waitFor, which drives
 * the main looper until the condition holds. The last part sends the only-once event a third time
 * and waits for a later level_start before counting axon's tutorial events again.
 */
package com.velsavan.tracking.manager;

import static com.velsavan.tracking.TKTestSupport.facebookEvents;
import static com.velsavan.tracking.TKTestSupport.sdkHttpEvents;
import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.sdk.AppLovinEventService;
import com.applovin.sdk.AppLovinSdk;
import com.brilano.tracking.ITrackingProvider;
import com.google.gson.JsonObject;
import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The game's events (through TrackingWrapper) reach each provider that tracking_config.json names for them. */
@RunWith(RobolectricTestRunner.class)
public class TKManagerTest {
    static {
        StubServer.shared();
    }

    /**
     * Adjust's tracked events as their toString text, which the assertions search for fragments
     * such as "token=lstart" or "revenue=1.99".
     */
    private static List<String> adjustEvents() {
        return Adjust.getTrackedEvents().stream().map(AdjustEvent::toString).collect(Collectors.toList());
    }

    /**
     * The events AppLovin's event service recorded under exactly this name, which the test reads
     * as what the axon provider sent.
     */
    private static List<AppLovinEventService.TrackedEvent> axonEvents(String name) {
        return AppLovinSdk.getInstance(ZenApp.INSTANCE.getApplication()).getEventService().getTrackedEvents().stream()
                .filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }

    @Test
    public void customStandardAndOnlyOnceEventsReachTheirProviders() throws Exception {
        TKManager manager = startedTracking();

        // the game's events come through the TrackingWrapper the Application handed to the hub
        ITrackingProvider game = new TrackingWrapper();
        // The params arrive as a JSON string; its level 3 reaches the server as the int 3 and axon
        // as the string "3".
        game.trackEvent("level_start", "{\"level\":3}");
        manager.trackStandardPurchase(1.99f, "USD", new JsonObject());
        JsonObject tutorial = new JsonObject();
        tutorial.addProperty("contentId", "intro");
        manager.trackOnlyOnceEvent("tutorial_complete", tutorial);
        // The second call is deliberate: facebook and axon must each still end with a single
        // tutorial_complete.
        manager.trackOnlyOnceEvent("tutorial_complete", tutorial);

        // level_start: adjust (token lstart), axon (numeric value), sdkHTTP (posted to the server)
        waitFor("level_start on the server", () -> sdkHttpEvents("level_start").size() == 1);
        // The server copy keeps the event's params under "params".
        assertEquals(3, sdkHttpEvents("level_start").get(0).getAsJsonObject("params").get("level").getAsInt());
        waitFor("adjust level_start", () -> adjustEvents().stream().anyMatch(e -> e.contains("token=lstart")));
        assertEquals("3", axonEvents("level_start").get(0).parameters.get("value"));

        // purchase: adjust with revenue, facebook purchase, sdkHTTP with revenue and currency
        waitFor("purchase on the server", () -> sdkHttpEvents("purchase").size() == 1);
        assertEquals("USD", sdkHttpEvents("purchase").get(0).getAsJsonObject("params").get("currency").getAsString());
        // The amount 1.99f shows up as revenue=1.99, next to the purch1 token of adjust's purchase
        // model.
        waitFor("adjust purchase", () -> adjustEvents().stream().anyMatch(e -> e.contains("token=purch1, revenue=1.99")));
        waitFor("facebook purchase", () -> facebookEvents("fb_mobile_purchase").size() == 1);

        // the only-once event went once to facebook and axon
        waitFor("facebook tutorial", () -> facebookEvents("fb_mobile_tutorial_completion").size() == 1);
        // The contentId "intro" is expected back from facebook under the key fb_content_id.
        assertEquals("intro", facebookEvents("fb_mobile_tutorial_completion").get(0).get("fb_content_id").getAsString());
        waitFor("axon tutorial", () -> axonEvents("tutorial_complete").size() == 1);
        // A third only-once call, made after the first has been delivered; the level_start that
        // follows is awaited so the count below comes after a later event has gone through.
        manager.trackOnlyOnceEvent("tutorial_complete", tutorial);
        game.trackEvent("level_start", "");
        waitFor("second level_start", () -> sdkHttpEvents("level_start").size() == 2);
        // Still one, so neither repeated call reached axon.
        assertEquals(1, axonEvents("tutorial_complete").size());
    }
}
