package net.brilano.growthbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytebrew.bytebrewlibrary.ByteBrew;

import net.brilano.GameStart;
import net.brilano.bytebrew.ZenByteBrewWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** GrowthBook features from the stub server, with the scripts back to the game; ByteBrew's calls. */
@RunWith(RobolectricTestRunner.class)
public class ZenGrowthBookWrapperTest {
    static {
        StubServer.shared();
    }

    @Test
    public void featuresComeFromTheServer() throws Exception {
        GameStart.launch(null);
        // the game names GrowthBook's own host; the setting points it at the stub server
        ZenGrowthBookWrapper.initWithApiHost("https://cdn.growthbook.io", "sdk-solitaire", "{\"id\":\"player-1\",\"country\":\"US\"}");
        GameStart.awaitScript("onGrowthBookFeaturesRefreshed");

        assertTrue(ZenGrowthBookWrapper.isOn("daily_challenge"));
        assertEquals(3, new JSONObject(ZenGrowthBookWrapper.getAllFeatureValues()).length());
        // the experiment a feature put the player in goes back to the game
        assertTrue(GameStart.awaitScript("onGrowthBookTracking").contains("\"deck_layout_test\""));
    }

    @Test
    public void byteBrewCallsReachItsSdk() {
        GameStart.launch(null);
        ZenByteBrewWrapper.addAttributes("{\"level\":3,\"vip\":true}");
        ZenByteBrewWrapper.addCustomEvent("level_end", "{\"lvl\":3}");

        assertEquals(3, ByteBrew.getCustomData().get("level"));
        assertEquals(true, ByteBrew.getCustomData().get("vip"));
        ByteBrew.CustomEvent event = ByteBrew.getCustomEvents().get(ByteBrew.getCustomEvents().size() - 1);
        assertEquals("level_end", event.name);
        assertEquals("lvl=3;", event.properties);
    }
}
