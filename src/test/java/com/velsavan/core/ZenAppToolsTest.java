/*
 * Drives three game-facing tools through CocosWrapper and ZenApp on a launched game activity,
 * after ZenApp.init has finished. The mail call's chooser is unpacked to check the address, the
 * subject and the attached SDK log file. The VPN check is fed Robolectric connectivity states one
 * after another: Wi-Fi only, Wi-Fi plus VPN, then no active network. An HTML dialog is then
 * started, recreated as on rotation and closed by its button, and its listener's events are
 * checked in order.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.tortanix.connect.CocosWrapper;
import com.velsavan.core.ui.ZenHTMLActivity;

import net.brilano.GameStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/**
 * The game's mail with the SDK log attached, its VPN check, its HTML dialog (the review:
 * CocosWrapperConsentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ZenAppToolsTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    @Test
    public void mailAttachesLogVpnFromConnectivityHtmlDialogReportsItsClose() throws Exception {
        HostGameApplication.awaitInit();
        // The launched game activity supplies the context for the mail, the connectivity service
        // and the dialog.
        Activity activity = GameStart.launch(null);

        // the game's calls
        CocosWrapper.sendEmail(activity, "support@studio.example", "Help", "text", true);
        // sendEmail starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The log arrives as a content URI under the package's zensdk file provider authority. The
        // same file is found again in the cache's zensdk folder by the URI's last segment.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".zensdk.fileprovider", log.getAuthority());
        File attached = new File(ZenApp.INSTANCE.getApplication().getCacheDir(), "zensdk/" + log.getLastPathSegment());
        // The file must contain the init log line, which shows it is the log written since
        // ZenApp.init.
        assertTrue(new String(Files.readAllBytes(attached.toPath()), StandardCharsets.UTF_8).contains("ZenApp initialized"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These capabilities carry Wi-Fi alone, so the check must answer false.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        assertFalse(CocosWrapper.isVPNConnected());
        // Adding VPN to the same capabilities and setting them again flips the answer to true.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        assertTrue(CocosWrapper.isVPNConnected());
        // With no active network, the answer is false even though the last capabilities still
        // include VPN.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CocosWrapper.isVPNConnected());

        // an HTML dialog is shown, turned with the device and closed by the player
        List<String> events = new ArrayList<>();
        ZenApp.INSTANCE.showHTMLDialog(activity, "news.html", new ZenHTMLListener() {
            @Override public void onHTMLDialogShown(boolean isShown) { events.add("shown " + isShown); }
            @Override public void onHTMLDialogClosed() { events.add("closed"); }
        });
        // The dialog activity is started asynchronously. Peeking leaves the intent queued, so
        // getNextStartedActivity below can still take it.
        GameStart.waitFor("HTML dialog", () -> {
            Intent shown = shadowOf(activity).peekNextStartedActivity();
            return shown != null && ZenHTMLActivity.class.getName().equals(shown.getComponent().getClassName());
        });
        ActivityController<ZenHTMLActivity> dialog = Robolectric.buildActivity(ZenHTMLActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The expected list has exactly one shown and one closed, so the recreation and the
        // destroy that follows the click must add no event.
        dialog.recreate();
        dialog.get().findViewById(R.id.button_close_img).performClick();
        dialog.pause().stop().destroy();
        assertEquals(List.of("shown true", "closed"), events);
    }
}
