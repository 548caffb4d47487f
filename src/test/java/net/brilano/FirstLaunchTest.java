package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brilano.tortanix.TortaNix;
import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** First launch: the Application starts the SDK with ads, the launcher's deep link reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    static {
        StubServer.shared();
    }

    @Test
    public void startsTheSdkWithAdsAndOpensTheGameWithItsDeepLink() {
        SolitaireJS game = GameStart.launch("solitaire://daily/challenge?day=12");

        assertEquals("daily/challenge?day=12", ZNativeUtil.getDeepLinkUrl());
        assertSame(game, TortaNix.getActivity());
        assertSame(game, SolitaireJS.app);
        assertTrue(CocosWrapper.isApplovinAdSdkInitialized());
        GameStart.waitFor("the ad module", () -> AdManager.getInstance().isReady());
        // the game activity keeps the first-enter time, which makes the next launch a later one
        assertFalse(TortaNix.readFromLocalPrefs("first.enter.time").isEmpty());
    }
}
