package com.velsavan.iap.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilano.paymentsmall.ShadowZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManager;

import net.brilano.GameStart;
import net.brilano.SolitaireJS;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** J15: the game opens an AppCharge payment page; its outcome reaches NativeOnAppChargeCallback. */
@RunWith(RobolectricTestRunner.class)
public class AppChargePaymentTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    private static final String CALLBACK = "https://callback.invalid/appcharge/done";

    @Test
    public void paidPageReachesTheGame() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        String paid = pay(game, checkout(StubServer.shared().baseUrl(), "s1"), "s1", "pay");
        assertTrue(paid, paid.matches("\\{\"result\":\"0\",\"sessionId\":\"ac_\\d+\"\\}"));
    }

    @Test
    public void declinedCanceledAndUnreachablePagesReachTheGame() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        PaymentRoutes.decline("s2");
        assertEquals("{\"result\":\"-1\",\"sessionId\":\"s2\"}", pay(game, checkout(StubServer.shared().baseUrl(), "s2"), "s2", "pay"));
        assertEquals("{\"result\":\"-102\",\"sessionId\":\"s3\"}", pay(game, checkout(StubServer.shared().baseUrl(), "s3"), "s3", "cancel"));
        StubServer gone = new StubServer();
        gone.stop();
        assertEquals("{\"result\":\"-101\",\"sessionId\":\"s4\"}", pay(game, checkout(gone.baseUrl(), "s4"), "s4", null));

        // a deep-link callback opens the page in a custom tab; back in front with no callback is a cancel
        ZenPaymentChannelManager.getInstance().showAppChargePaymentView(checkout(StubServer.shared().baseUrl(), "s5"), "s5", "solitaire://appcharge");
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxy = shadowOf(game).getNextStartedActivity();
        assertEquals(AppChargeCCTProxyActivity.class.getName(), proxy.getComponent().getClassName());
        ActivityController<AppChargeCCTProxyActivity> tab = Robolectric.buildActivity(AppChargeCCTProxyActivity.class, proxy).setup();
        assertEquals(Intent.ACTION_VIEW, shadowOf(tab.get()).getNextStartedActivity().getAction());
        tab.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"result\":\"-102\",\"sessionId\":\"s5\"}", ShadowZenPaymentChannelManager.await("NativeOnAppChargeCallback")[1]);
    }

    private static String checkout(String base, String session) throws IOException {
        return base + "/appcharge/checkout?sessionId=" + session + "&callback=" + URLEncoder.encode(CALLBACK, "UTF-8");
    }

    // the game's part: asks for the page; the web view's part: loads it and the link clicked
    private static String pay(SolitaireJS game, String url, String session, String link) throws Exception {
        ZenPaymentChannelManager.getInstance().showAppChargePaymentView(url, session, CALLBACK);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AppChargeWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        AppChargeWebViewActivity page = Robolectric.buildActivity(AppChargeWebViewActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.appcharge_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String html = load(web, client, shadowOf(web).getLastLoadedUrl());
        if (link != null) {
            Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
            assertTrue(m.find());
            String next = new URL(new URL(url), m.group(1)).toString();
            if (!client.shouldOverrideUrlLoading(web, next)) load(web, client, next);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.isFinishing());
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return ShadowZenPaymentChannelManager.await("NativeOnAppChargeCallback")[1];
    }

    // loads url as a web view does: redirects go through the client first, a failed connection is reported to it
    private static String load(WebView web, WebViewClient client, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() / 100 == 3) {
                String next = new URL(new URL(url), c.getHeaderField("Location")).toString();
                return client.shouldOverrideUrlLoading(web, next) ? null : load(web, client, next);
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
            return null;
        }
    }
}
