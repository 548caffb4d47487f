/*
 * Drives the consent and privacy tools the game reaches through CocosWrapper, checking both the
 * JavaScript the bridge sends back and what Android shows. One test runs the steps in order
 * against the shared stub server. Prompting consent yields the dialog and a callback script.
 * Tapping the link opens the policy page, and accepting stores the answer. Then the policy, GDPR
 * flow and review calls are checked through started intents and log lines. Later steps depend on
 * earlier ones, such as the stored consent, the location info and ads being enabled, so the steps
 * cannot be reordered freely.
 */
package com.tortanix.connect;

import static net.brilano.GameStart.awaitScript;
import static net.brilano.GameStart.logged;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenWebViewActivity;

import net.brilano.GameStart;
import net.brilano.SolitaireJS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Through the game's bridge: the consent dialog with its scripts and stored answer, policy, GDPR flow, location, review. */
@RunWith(RobolectricTestRunner.class)
public class CocosWrapperConsentTest {
    static {
        // The shared stub server is touched in the static initializer so it exists before the game
        // launches; the policy URL below is built from the address it publishes in a system
        // property.
        StubServer.shared();
    }

    @Test
    public void consentAndToolCallsAnswerTheGame() {
        // The returned game is the running activity: it serves as the context for the package name
        // and as the activity whose started intents are read through its shadow.
        SolitaireJS game = GameStart.launch(null);

        // the privacy server places the device in California: the CCPA dialog, accepted
        CocosWrapper.promptUserConsent();
        // The consent result arrives as the literal true, and the script guards against a missing
        // callback by logging through cc.log instead of throwing.
        assertEquals("if (onZenAd3UserConsentPromptedResult) onZenAd3UserConsentPromptedResult(true);"
                + " else cc.log(\"JS callback failed because onZenAd3UserConsentPromptedResult does not exist\");",
                awaitScript("onZenAd3UserConsentPromptedResult"));
        // The flag stays true while the dialog is open; it is checked again after the positive
        // button.
        assertTrue(CocosWrapper.isIsUserConsentShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is looked up by appcompat's alertTitle id because the dialog is the androidx
        // AlertDialog.
        assertEquals("Important News", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The message is read as Spanned rather than as a String so its ClickableSpan can be found
        // and clicked below.
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString().contains("California"));

        // the link (policy address from the privacy server) opens the policy page
        String policyUrl = System.getProperty(StubServer.SETTING) + "/privacy_policy?app=" + game.getPackageName() + "&v=1";
        // Clicking the first span directly, with the message view as the widget, acts as a tap on
        // the policy link.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(dialog.findViewById(android.R.id.message));
        // getNextStartedActivity consumes this intent, so the later showPrivacyPolicy check only
        // sees the intent that call starts.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(policyUrl, page.getStringExtra("url"));
        // The web activity is built from the same intent to show it actually loads the url extra
        // into its WebView, not just that the intent carried it.
        ZenWebViewActivity pageScreen = Robolectric.buildActivity(ZenWebViewActivity.class, page).setup().get();
        assertEquals(policyUrl, shadowOf((WebView) pageScreen.findViewById(com.velsavan.core.R.id.zen_web_view)).getLastLoadedUrl());

        // Accepting closes the dialog; awaiting the onZenAd3UserConsentAccepted script ensures the
        // bridge has finished before the flag and preferences are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScript("onZenAd3UserConsentAccepted");
        assertFalse(CocosWrapper.isIsUserConsentShowing());
        // The answer persists in the "zencore_pref" preferences together with its type, here
        // "ccpa" because the privacy server placed the device in California.
        SharedPreferences prefs = ZenApp.INSTANCE.getPreferences("zencore_pref");
        assertTrue(prefs.getBoolean("com.velsavan.core.got.user.consent", false));
        assertEquals("ccpa", prefs.getString("com.velsavan.core.got.user.consent.type", ""));
        // Location info is polled because it may arrive later; "US-CA" is the California region
        // the privacy server reports.
        waitFor("location info", () -> CocosWrapper.getLocationInfo().contains("US-CA"));

        CocosWrapper.showPrivacyPolicy();
        // The intent is only peeked, not consumed, while polling, since it may appear after
        // showPrivacyPolicy returns; once it targets ZenWebViewActivity it is taken for the url
        // check.
        waitFor("policy page", () -> {
            Intent shown = shadowOf(game).peekNextStartedActivity();
            return shown != null && ZenWebViewActivity.class.getName().equals(shown.getComponent().getClassName());
        });
        assertEquals(policyUrl, shadowOf(game).getNextStartedActivity().getStringExtra("url"));

        // the GDPR flow is AppLovin's consent flow, there once the game has enabled its ads
        assertFalse(CocosWrapper.isGDPRConsentFlowEnabled());
        CocosWrapper.setAdTypeEnabled("interstitial", true);
        waitFor("AppLovin's consent flow", CocosWrapper::isGDPRConsentFlowEnabled);
        CocosWrapper.showGDPRConsentFlow();
        // Success of the flow is visible only through its log line.
        waitFor("GDPR flow shown", () -> logged("showGDPRConsentFlow success"));

        // the review ends in CocosWrapper's callback (mail and VPN: ZenAppToolsTest)
        CocosWrapper.requestReview(game);
        // The review's completion is likewise observed only in the log.
        waitFor("review done", () -> logged("requestReview : Review Completed, Thank You!"));
    }
}
