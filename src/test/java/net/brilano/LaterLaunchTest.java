package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** A later launch: ads start only when the game asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaterLaunchTest.ReturningPlayer.class)
public class LaterLaunchTest {
    static {
        StubServer.shared();
    }

    /** The app as it starts again: the first launch's game activity kept its first-enter time. */
    public static class ReturningPlayer extends HostGameApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("first.enter.time.sharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("first.enter.time", "1700000000000").commit();
            super.onCreate();
        }
    }

    @Test
    public void adsStartWhenTheGameAsks() {
        GameStart.launch(null);
        assertFalse(CocosWrapper.isApplovinAdSdkInitialized());
        assertFalse(AdManager.getInstance().isReady());
        // until then the game's ad calls answer as if there were no ads
        assertFalse(CocosWrapper.hasInterstitial("default"));
        assertEquals("", CocosWrapper.getAdInfo());
        assertEquals(0f, CocosWrapper.getBannerHeight(), 0f);

        CocosWrapper.initAppLovinAdSdk();
        GameStart.waitFor("the ad module", () -> AdManager.getInstance().isReady());
        assertTrue(CocosWrapper.isApplovinAdSdkInitialized());
        // the game enables its ads; AppLovin's SDK starts and the game hears of it
        CocosWrapper.setAdTypeEnabled("interstitial", true);
        assertTrue(GameStart.awaitScript("onApplovinSdkInitialized").contains("onApplovinSdkInitialized(\"manual\")"));
    }
}
