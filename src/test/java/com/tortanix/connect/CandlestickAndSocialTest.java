/*
 * Launches the game and checks that the Facebook SDK was set up with the game's app id. It then
 * checks that Candlestick events sent through CocosWrapper are held until the game calls
 * setReadyForNativeCallback. After that they reach the game as onCandlestickCallback scripts, in
 * the order they were sent.
 */
package com.tortanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.spacegame.solitaire.landscape.R;

import net.brilano.GameStart;
import net.brilano.SolitaireJS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** CocosWrapper's Candlestick calls through CandlestickUtil, and the Facebook social adapter's init. */
@RunWith(RobolectricTestRunner.class)
public class CandlestickAndSocialTest {
    static {
        // Runs when the class loads, before any test.
        StubServer.shared();
    }

    @Test
    public void candlestickEventsWaitForTheGameThenReachIt() {
        SolitaireJS game = GameStart.launch(null);
        // the game activity's start set the Facebook SDK up with the game's app id
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(game.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());

        CocosWrapper.startCSFlow("welcome");
        CocosWrapper.sendGroupStatus(true, "sub-1");
        // Two events have been sent, but none has reached the game yet.
        assertTrue(GameStart.scripts("onCandlestickCallback").isEmpty());

        CocosWrapper.setReadyForNativeCallback();
        GameStart.waitFor("both events", () -> GameStart.scripts("onCandlestickCallback").size() == 2);
        assertTrue(GameStart.scripts("onCandlestickCallback").get(0).contains("flow-manager.state-did-change"));
        // The script carries the event's JSON inside a quoted JS string, so each of its quotes
        // appears there as \".
        assertTrue(GameStart.scripts("onCandlestickCallback").get(1).contains("\\\"isUserInCSGroup\\\": \\\"true\\\""));

        CocosWrapper.disconnectCS();
        // Once ready has been signalled, a later event is delivered directly as the third script,
        // with no second ready call.
        GameStart.waitFor("disconnect event", () -> GameStart.scripts("onCandlestickCallback").size() == 3);
        assertTrue(GameStart.scripts("onCandlestickCallback").get(2).contains("\\\"connectionStatus\\\": \\\"disconnected\\\""));
    }
}
