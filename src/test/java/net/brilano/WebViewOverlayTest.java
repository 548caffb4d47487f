/*
 * Robolectric tests of the WebView overlay the game opens through ZNativeUtil.openWebView over
 * stub-server pages, and of how page messages come back to the game script as
 * window.onWebViewMessage calls. Helpers find overlays among the activity content's children,
 * advance the main looper's clock for delayed work, read the message a page would post, and invoke
 * the page's registered JavaScript interface by reflection in place of the page's script. The
 * tests check that a second open reuses one overlay and reloads it. Same-site links stay inside
 * and other sites start an outside activity. Callback links reach the game, and each message or
 * back press closes the overlay.
 */
package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The game's WebView overlay on a server page, the page's messages back to the game. */
@RunWith(RobolectricTestRunner.class)
public class WebViewOverlayTest {
    static {
        // Calls the shared stub server while the class loads, before any test builds page URLs
        // from its base address.
        StubServer.shared();
    }

    /**
     * URL-encoding lets JSON with quotes and braces pass intact through the message query
     * parameter.
     */
    private static String page(String message) throws Exception {
        return StubServer.shared().baseUrl() + "/webview/page?message=" + URLEncoder.encode(message, "UTF-8");
    }

    /** The overlays over the game's content: the WebViews they hold. */
    private static WebView overlay(SolitaireJS game, int expectedCount) {
        // A child of the content view counts as an overlay when it is a ViewGroup whose first
        // child is a WebView. The method returns the last one found, or null when there are none.
        ViewGroup content = game.findViewById(android.R.id.content);
        WebView found = null;
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof WebView) {
                found = (WebView) ((ViewGroup) child).getChildAt(0);
                count++;
            }
        }
        // Asserting the count here lets overlay(game, 0) double as the check that an overlay was
        // removed.
        assertEquals(expectedCount, count);
        return found;
    }

    /**
     * idleFor advances the main looper's clock and runs every task due within it; idle(0) runs
     * only what is due now.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the page's Send button posts, read from the page the overlay loaded. */
    private static String postedBy(String url) throws Exception {
        // Fetches the page over HTTP and finds the first double-quoted literal passed to
        // postMessage. Parsing it as a one-element JSON array undoes its escapes, so a literal
        // written as "{\"reward\":5}" comes back as {"reward":5}.
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("postMessage\\((\".*?\")\\)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return new org.json.JSONArray("[" + m.group(1) + "]").getString(0);
        }
    }

    /** The page calls the app's callbackHandler interface. */
    private static void post(WebView webView, String message) throws Exception {
        // Reaches the object the app registered under callbackHandler on the shadow WebView.
        // setAccessible lets the call go through even when that object's class is not public.
        // idle(0) then runs the work the message posts.
        Object handler = shadowOf(webView).getJavascriptInterface("callbackHandler");
        Method postMessage = handler.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(handler, message);
        idle(0);
    }

    @Test
    public void overlayShowsTheServerPageAndItsMessageReachesTheGame() throws Exception {
        SolitaireJS game = GameStart.launch(null);

        // Opens once, then again with another URL: the second open must reuse the same WebView and
        // load the new URL.
        ZNativeUtil.openWebView(page("first"), "News");
        idle(0);
        WebView first = overlay(game, 1);
        String url = page("{\"reward\":5}");
        ZNativeUtil.openWebView(url, "Event");
        // 400 ms of looper time lets delayed work settle; zero horizontal translation on the
        // container is then asserted.
        idle(400);
        WebView webView = overlay(game, 1);
        assertTrue(webView == first);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0f, ((View) webView.getParent()).getTranslationX(), 0f);

        // Sends exactly what the page's button would post, and waits for the script call that
        // carries it to the game.
        post(webView, postedBy(url));
        assertTrue(GameStart.awaitScript("onWebViewMessage").contains("window.onWebViewMessage(1, {\"reward\":5})"));
        // After the message is delivered, the overlay is gone once 400 ms have passed.
        idle(400);
        overlay(game, 0);
    }

    @Test
    public void callbackLinkEscapesTextSiteLinksStayInTheOverlayOthersOpenOutsideAndBackCloses() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        ZNativeUtil.openWebView(page("x"), null);
        idle(0);
        WebView webView = overlay(game, 1);

        // A same-site link is handled by the client itself: it returns true and loads the URL in
        // the overlay, changing the last loaded URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(page("more"))));
        assertEquals(page("more"), shadowOf(webView).getLastLoadedUrl());
        // another site's page can't reach the game: it opens in the browser
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.test/more")));
        // The other site's link left the overlay's URL unchanged; the outside activity carries the
        // link as its data.
        assertEquals(page("more"), shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.test/more", shadowOf(game).getNextStartedActivity().getDataString());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("callback://say \"hi\""));
        idle(0);
        assertTrue(GameStart.awaitScript("onWebViewMessage").contains("window.onWebViewMessage(1, \"say \\\"hi\\\"\")"));
        idle(400);
        overlay(game, 0);

        // a page's link carries its JSON percent-encoded; the game gets the object
        ZNativeUtil.openWebView(page("z"), null);
        idle(0);
        webView = overlay(game, 1);
        // The percent-encoded form decodes to {"reward":5}, which the game receives as an object,
        // not a string.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("callback://%7B%22reward%22%3A5%7D"));
        idle(0);
        assertTrue(GameStart.awaitScript("onWebViewMessage").contains("window.onWebViewMessage(1, {\"reward\":5})"));
        idle(400);
        overlay(game, 0);

        ZNativeUtil.openWebView(page("y"), null);
        idle(0);
        webView = overlay(game, 1);
        // the back key of the focused page passes through its overlay (Robolectric's WebView has no
        // size, so it can't take focus itself)
        View container = (View) webView.getParent();
        // Both the down and up events go to the container, the path a focused page's key events
        // take.
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(400);
        // overlay(game, 0) both asserts no overlay remains and, with none found, returns null.
        assertNull(overlay(game, 0));
    }

    /**
     * A minimal main-frame GET request with a gesture, no redirect and no headers, so only the URL
     * affects the client's decision.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
