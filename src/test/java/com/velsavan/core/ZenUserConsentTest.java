/*
 * Runs consent with the privacy server failing from the app's start. The prompt must answer the
 * game's JS callback with false, show no dialog, store no consent flag and leave the location info
 * at -1.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brilano.tortanix.TortaNix;
import com.tortanix.connect.CocosWrapper;

import net.brilano.GameStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CoreRoutes;
import stubserver.StubServer;

/** User consent with a failing privacy server (the dialog and its acceptance: CocosWrapperConsentTest). */
@RunWith(RobolectricTestRunner.class)
public class ZenUserConsentTest {
    @BeforeClass
    public static void serverFails() {
        StubServer.shared();
        // This is set in @BeforeClass, before the test launches the game, so the first privacy
        // request already fails.
        CoreRoutes.setPrivacyFailing(true);  // from the app's start on
    }

    @Test
    public void failingPrivacyServerShowsNoDialogAndStoresNothing() {
        GameStart.launch(null);
        CocosWrapper.promptUserConsent();
        // awaitScript returns the JS the SDK evaluated for that callback name. It must report
        // false and carry the guard for a missing callback.
        assertEquals("if (onZenAd3UserConsentPromptedResult) onZenAd3UserConsentPromptedResult(false);"
                + " else cc.log(\"JS callback failed because onZenAd3UserConsentPromptedResult does not exist\");",
                GameStart.awaitScript("onZenAd3UserConsentPromptedResult"));
        assertFalse(CocosWrapper.isIsUserConsentShowing());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // No consent key is stored, so a later start would prompt again.
        assertFalse(ZenApp.INSTANCE.getPreferences("zencore_pref").contains("com.velsavan.core.got.user.consent"));
        // The location info becomes "-1" only after the failed request has been handled, so this
        // is polled rather than read once.
        GameStart.waitFor("failed location info", () -> "-1".equals(TortaNix.getLocationInfo()));
    }
}
