package com.velsavan.core;

import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilano.tortanix.TortaNix;
import com.velsavan.core.ui.ZenWebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.CoreRoutes;
import stubserver.StubServer;
import testsupport.HostGameApplication;

/** J3: the consent dialog from the privacy server, accepting it, the policy page, a failing server. */
@RunWith(RobolectricTestRunner.class)
public class ZenUserConsentTest {
    private static final String CONSENT_KEY = "com.velsavan.core.got.user.consent";

    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    static class Listener implements ZenUserConsentListener {
        final AtomicReference<Boolean> shown = new AtomicReference<>();
        volatile boolean accepted;

        @Override public void onUserConsentPromptedResult(boolean isShown) { shown.set(isShown); }

        @Override public void onUserConsentAccepted() { accepted = true; }
    }

    public static class AcceptedEvents {
        volatile ZenEvents.UserConsentAccepted event;

        @Subscribe
        public void on(ZenEvents.UserConsentAccepted accepted) { event = accepted; }
    }

    /** Runs the privacy check again against the stub server as it is now. */
    private static ZenUserConsent checkedConsent(boolean serverFails) throws Exception {
        HostGameApplication.awaitInit();
        ZenUserConsent consent = ZenApp.INSTANCE.getUserConsent();
        CoreRoutes.setPrivacyFailing(serverFails);
        consent.clearUserConsent();
        consent.checkPrivacyStatus();
        ZenUserConsent.CHECK_PRIVACY_STATUS expected = serverFails ? ZenUserConsent.CHECK_PRIVACY_STATUS.Failed : ZenUserConsent.CHECK_PRIVACY_STATUS.Done;
        waitFor("privacy check", () -> consent.getLocationReader().getCheckStatus() == expected);
        return consent;
    }

    @Test
    public void promptShowsPolicyDialogAndAcceptStoresConsent() throws Exception {
        ZenUserConsent consent = checkedConsent(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();
        AcceptedEvents events = new AcceptedEvents();
        EventBus.getDefault().register(events);

        // the device is in the US and the privacy server places it in California: CCPA
        ZenApp.INSTANCE.promptUserConsent(activity, listener);
        waitFor("dialog", () -> listener.shown.get() != null);
        assertTrue(listener.shown.get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Important News", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString().contains("California"));
        String policyUrl = System.getProperty(StubServer.SETTING) + "/privacy_policy?app=" + activity.getPackageName() + "&v=1";

        // the link (policy address from the privacy server) opens the policy page
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(dialog.findViewById(android.R.id.message));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZenWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(policyUrl, page.getStringExtra("url"));
        ZenWebViewActivity pageScreen = Robolectric.buildActivity(ZenWebViewActivity.class, page).setup().get();
        assertEquals(policyUrl, shadowOf((WebView) pageScreen.findViewById(com.velsavan.core.R.id.zen_web_view)).getLastLoadedUrl());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("accept", () -> listener.accepted && events.event != null);
        assertEquals("ccpa", events.event.consentedType);
        assertEquals(policyUrl, events.event.consentedUrl);
        SharedPreferences prefs = ZenApp.INSTANCE.getPreferences("zencore_pref");
        assertTrue(prefs.getBoolean(CONSENT_KEY, false));
        assertEquals("ccpa", prefs.getString("com.velsavan.core.got.user.consent.type", ""));
        assertTrue(consent.getHasGotUserConsent());
        waitFor("location info", () -> TortaNix.getLocationInfo().contains("US-CA"));

        // showPrivacyPolicy opens the same page
        ZenApp.INSTANCE.showPrivacyPolicy(activity);
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("policy page", () -> started.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(policyUrl, started.get().getStringExtra("url"));
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void failingPrivacyServerTellsListenerAndStoresNothing() throws Exception {
        checkedConsent(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();
        ZenApp.INSTANCE.promptUserConsent(activity, listener);
        waitFor("prompt result", () -> listener.shown.get() != null);
        assertFalse(listener.shown.get());
        assertFalse(listener.accepted);
        assertFalse(ZenApp.INSTANCE.getPreferences("zencore_pref").contains(CONSENT_KEY));
        waitFor("failed location info", () -> "-1".equals(TortaNix.getLocationInfo()));
        CoreRoutes.setPrivacyFailing(false);
    }
}
