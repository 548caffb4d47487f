package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stub server's routes for payments: AppCharge's checkout page. The page for a session offers
 * Pay and Cancel; each ends in a redirect to the session's callback URL with
 * status (success / failed / canceled), orderId, purchaseId and extraData, which is how the app's
 * AppChargeWebViewClient reads the result. A session that a test declined fails its payment.
 */
public final class PaymentRoutes {
    private static final Set<String> declined = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger purchases = new AtomicInteger();

    private PaymentRoutes() {}

    static void register(StubServer server) {
        server.route("/appcharge/checkout", PaymentRoutes::checkout);
    }

    /** The card of this session is declined: its Pay ends as failed. */
    public static void decline(String sessionId) {
        declined.add(sessionId);
    }

    private static void checkout(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange.getRequestURI().getRawQuery());
        String session = q.get("sessionId");
        String callback = q.get("callback");
        if (session == null || callback == null) {
            StubServer.reply(exchange, 400, "text/plain", "sessionId and callback are required");
            return;
        }
        String args = "sessionId=" + enc(session) + "&callback=" + enc(callback);
        String path = exchange.getRequestURI().getPath();
        String result;
        if (path.endsWith("/pay")) {
            result = declined.contains(session)
                    ? "status=failed&orderId=" + enc(session) + "&extraData=" + enc("card declined")
                    : "status=success&orderId=" + enc(session) + "&purchaseId=" + enc("ac_" + purchases.incrementAndGet());
        } else if (path.endsWith("/cancel")) {
            result = "status=canceled&orderId=" + enc(session);
        } else {
            StubServer.reply(exchange, 200, "text/html", "<html><body><h1>Checkout</h1><p>Order " + session.replace("<", "&lt;") + "</p>"
                    + "<a id=\"pay\" href=\"/appcharge/checkout/pay?" + args + "\">Pay</a> "
                    + "<a id=\"cancel\" href=\"/appcharge/checkout/cancel?" + args + "\">Cancel</a></body></html>");
            return;
        }
        exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + result);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
