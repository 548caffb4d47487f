package com.tortanix.connect;

import static net.brilano.GameStart.awaitScript;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.core.ui.ZenWebViewActivity;

import net.brilano.GameStart;
import net.brilano.SolitaireJS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** J3 and J4 through the game's bridge: consent with its scripts, policy, GDPR flow, location, review. */
@RunWith(RobolectricTestRunner.class)
public class CocosWrapperConsentTest {
    static {
        StubServer.shared();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void consentAndToolCallsAnswerTheGame() {
        SolitaireJS game = GameStart.launch(null);

        // the privacy server places the device in California: the CCPA dialog, accepted
        CocosWrapper.promptUserConsent();
        assertEquals("if (onZenAd3UserConsentPromptedResult) onZenAd3UserConsentPromptedResult(true);"
                + " else cc.log(\"JS callback failed because onZenAd3UserConsentPromptedResult does not exist\");",
                awaitScript("onZenAd3UserConsentPromptedResult"));
        assertTrue(CocosWrapper.isIsUserConsentShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScript("onZenAd3UserConsentAccepted");
        assertFalse(CocosWrapper.isIsUserConsentShowing());
        waitFor("location info", () -> CocosWrapper.getLocationInfo().contains("US-CA"));

        CocosWrapper.showPrivacyPolicy();
        waitFor("policy page", () -> {
            Intent page = shadowOf(game).peekNextStartedActivity();
            return page != null && ZenWebViewActivity.class.getName().equals(page.getComponent().getClassName());
        });
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("url").contains("/privacy_policy?app="));

        // the GDPR flow is AppLovin's consent flow, there once the game has enabled its ads
        assertFalse(CocosWrapper.isGDPRConsentFlowEnabled());
        CocosWrapper.setAdTypeEnabled("interstitial", true);
        waitFor("AppLovin's consent flow", CocosWrapper::isGDPRConsentFlowEnabled);
        CocosWrapper.showGDPRConsentFlow();
        waitFor("GDPR flow shown", () -> logged("showGDPRConsentFlow success"));

        // the review ends in CocosWrapper's callback (mail and VPN: ZenAppToolsTest)
        CocosWrapper.requestReview(game);
        waitFor("review done", () -> logged("requestReview : Review Completed, Thank You!"));
    }
}
