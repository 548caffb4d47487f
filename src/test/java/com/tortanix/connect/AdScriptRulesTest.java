package com.tortanix.connect;

import static net.brilano.GameStart.awaitScript;
import static org.junit.Assert.assertEquals;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The scripts the ad callbacks send the game: their text quoted into JS string literals, no params as "". */
@RunWith(RobolectricTestRunner.class)
public class AdScriptRulesTest {
    static {
        StubServer.shared();
    }

    @Test
    public void callbackTextIsQuotedIntoTheScript() {
        GameStart.launch(null);
        AdListenerToClientConnnector rewarded = new AdListenerToClientConnnector("RewardedVideo");

        rewarded.onAdOpened("default", "say \"hi\"\\\n");
        assertEquals("if (onZenAd3RewardedVideoAdOpened) onZenAd3RewardedVideoAdOpened(\"default\", \"say \\\"hi\\\"\\\\\\n\");"
                + " else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpened does not exist\");",
                awaitScript("onZenAd3RewardedVideoAdOpened"));
        rewarded.onAdOpenFailed("shop's", null);
        assertEquals("if (onZenAd3RewardedVideoAdOpenFailed) onZenAd3RewardedVideoAdOpenFailed(\"shop's\", \"\");"
                + " else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpenFailed does not exist\");",
                awaitScript("onZenAd3RewardedVideoAdOpenFailed"));
        // a line separator ends a JS string literal: it goes escaped
        rewarded.onAdClosed("default", "a\u2028b", true);
        assertEquals("if (onZenAd3RewardedVideoAdClosed) onZenAd3RewardedVideoAdClosed(\"default\", \"a\\u2028b\", true);"
                + " else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdClosed does not exist\");",
                awaitScript("onZenAd3RewardedVideoAdClosed"));
    }
}
