/*
 * Plays both the browser and the web view against the stub payment server and checks the JSON that
 * reaches NativeOnAppChargeCallback. pay covers the web view path: the manager starts
 * AppChargeWebViewActivity for a result, then visit and load fetch pages over HTTP. Each redirect
 * or clicked link passes through the activity's own WebViewClient, just as a real web view would
 * pass it. tab covers the deep-link path: the manager starts AppChargeCCTProxyActivity, the test's
 * client hands non-web links to the game as a new intent, and the proxy is resumed afterwards.
 * Results seen: 0 for paid, -1 for declined, -101 for unreachable and -102 for canceled.
 */
package com.velsavan.iap.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilano.paymentsmall.ShadowZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManager;

import net.brilano.GameStart;
import net.brilano.SolitaireJS;
import net.brilano.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.PaymentRoutes;
import stubserver.StubServer;

/** The game opens an AppCharge payment page; its outcome reaches NativeOnAppChargeCallback. */
@RunWith(RobolectricTestRunner.class)
public class AppChargePaymentTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    /**
     * A reserved .invalid host never resolves, so the callback can only be caught by a client's
     * shouldOverrideUrlLoading and never loaded.
     */
    private static final String CALLBACK = "https://callback.invalid/appcharge/done";
    /**
     * This uses the app's own scheme. In tab, any non-http link like this one is delivered to the
     * game activity as a new intent.
     */
    private static final String DEEP_LINK = "solitaire://appcharge/done";

    @Test
    public void paidPageReachesTheGame() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        String paid = pay(game, checkout(StubServer.shared().baseUrl(), "s1"), "s1", "pay");
        // A paid session is reported under a server-made id of "ac_" plus digits, not under the
        // session id requested.
        assertTrue(paid, paid.matches("\\{\"result\":\"0\",\"sessionId\":\"ac_\\d+\"\\}"));
    }

    @Test
    public void declinedCanceledAndUnreachablePagesReachTheGame() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        // The decline is registered before the page is requested, so the stub's pay link ends in a
        // decline.
        PaymentRoutes.decline("s2");
        assertEquals("{\"result\":\"-1\",\"sessionId\":\"s2\"}", pay(game, checkout(StubServer.shared().baseUrl(), "s2"), "s2", "pay"));
        assertEquals("{\"result\":\"-102\",\"sessionId\":\"s3\"}", pay(game, checkout(StubServer.shared().baseUrl(), "s3"), "s3", "cancel"));
        // A server started and then stopped gives a base URL that refuses connections. load
        // reports this as ERROR_CONNECT, which the game sees as -101. The link is null because no
        // page arrives.
        StubServer gone = new StubServer();
        gone.stop();
        assertEquals("{\"result\":\"-101\",\"sessionId\":\"s4\"}", pay(game, checkout(gone.baseUrl(), "s4"), "s4", null));
    }

    /** A deep-link callback opens the page in a custom tab; the link comes back to the game as a new intent. */
    @Test
    public void customTabCheckoutEndsAtItsDeepLink() throws Exception {
        // The game is opened through SplashActivity and kept as a controller, so tab can deliver
        // the deep link with newIntent.
        ActivityController<SolitaireJS> game = GameStart.open(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        PaymentRoutes.decline("s6");
        String paid = tab(game, "s5", "pay");
        assertTrue(paid, paid.matches("\\{\"result\":\"0\",\"sessionId\":\"ac_\\d+\"\\}"));
        // s6 was declined before the first tab started, so its result is -1.
        assertEquals("{\"result\":\"-1\",\"sessionId\":\"s6\"}", tab(game, "s6", "pay"));
        // back in front with no callback is a cancel
        assertEquals("{\"result\":\"-102\",\"sessionId\":\"s7\"}", tab(game, "s7", null));
    }

    private static String checkout(String base, String session) throws IOException {
        return checkout(base, session, CALLBACK);
    }

    private static String checkout(String base, String session, String callback) throws IOException {
        // The callback is URL-encoded because it rides inside the checkout query.
        return base + "/appcharge/checkout?sessionId=" + session + "&callback=" + URLEncoder.encode(callback, "UTF-8");
    }

    // the browser's part: the tab loads the page, follows the link clicked and hands a non-web link to the app
    private static String tab(ActivityController<SolitaireJS> game, String session, String link) throws Exception {
        String url = checkout(StubServer.shared().baseUrl(), session, DEEP_LINK);
        // Passing the deep link as the callback makes the manager start the proxy activity instead
        // of the web view activity, as the next assertion requires.
        ZenPaymentChannelManager.getInstance().showAppChargePaymentView(url, session, DEEP_LINK);
        // Idling the main looper runs the start that the manager posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxy = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(AppChargeCCTProxyActivity.class.getName(), proxy.getComponent().getClassName());
        ActivityController<AppChargeCCTProxyActivity> tab = Robolectric.buildActivity(AppChargeCCTProxyActivity.class, proxy).setup();
        // The proxy opens the tab by starting a view intent whose data is exactly the checkout
        // URL.
        assertEquals(url, shadowOf(tab.get()).getNextStartedActivity().getDataString());
        // The proxy is paused while the tab is in front and resumed below once the browser part is
        // done.
        tab.pause();
        visit(null, new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                // Returning false keeps http pages in the browser, while a deep link is handed to
                // the game. This matches what a browser does with a link it cannot open.
                if (next.startsWith("http")) return false;
                game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
                return true;
            }
        }, url, link);
        tab.resume();
        // After a second of main-looper time the outcome must have been posted. If no deep link
        // arrived, the proxy's resume counts as a cancel (-102).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // await returns the arguments of the native call, and index 1 is the result JSON.
        return ShadowZenPaymentChannelManager.await("NativeOnAppChargeCallback")[1];
    }

    // the game's part: asks for the page; the web view's part: loads it and the link clicked
    private static String pay(SolitaireJS game, String url, String session, String link) throws Exception {
        ZenPaymentChannelManager.getInstance().showAppChargePaymentView(url, session, CALLBACK);
        shadowOf(Looper.getMainLooper()).idle();
        // The page is started for a result, which is why its outcome returns later through
        // receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AppChargeWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        AppChargeWebViewActivity page = Robolectric.buildActivity(AppChargeWebViewActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.appcharge_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page loads from whatever URL the activity last loaded into its web view, so the
        // activity's own URL handling is exercised.
        visit(web, client, shadowOf(web).getLastLoadedUrl(), link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page must finish itself once the client has seen the outcome.
        assertTrue(page.isFinishing());
        // This feeds the page's result code and intent back to the game, as the platform would on
        // finish.
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return ShadowZenPaymentChannelManager.await("NativeOnAppChargeCallback")[1];
    }

    // loads the page and follows its link (null: none)
    private static void visit(WebView web, WebViewClient client, String url, String link) throws IOException {
        String html = load(web, client, url);
        if (link != null) {
            // The link is found by its id in the page HTML. Its href may be relative and is
            // resolved against the page URL.
            Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
            assertTrue(m.find());
            String next = new URL(new URL(url), m.group(1)).toString();
            // The next page loads only when the client declines to take over the link.
            if (!client.shouldOverrideUrlLoading(web, next)) load(web, client, next);
        }
    }

    // loads url as a web view does: redirects go through the client first, a failed connection is reported to it
    private static String load(WebView web, WebViewClient client, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so that each Location passes through the client
            // first. When the client takes a redirect, null is returned and nothing more loads.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() / 100 == 3) {
                String next = URI.create(url).resolve(c.getHeaderField("Location")).toString();
                return client.shouldOverrideUrlLoading(web, next) ? null : load(web, client, next);
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed connection goes to the client as ERROR_CONNECT, as a web view would report
            // it, and the page body is null.
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
            return null;
        }
    }
}
