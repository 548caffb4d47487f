package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stub server's routes for notifications and the WebView overlay. The push server
 * (POST /push/notifications, body "content={"data":{"packageName":..,"userId":..}}") answers
 * {"content": "<the package's notification list>"}, the list a test set for that package (a JSON
 * array of {notifyTimeStamp, title, text, image, ...}); 404 for a package it holds none for, 500
 * while failing. GET /webview/page?message=.. is a page whose Send button posts that message to the
 * app through its callbackHandler interface.
 */
public final class NotifyRoutes {
    private static final Map<String, JsonArray> notifications = new ConcurrentHashMap<>();
    private static final List<JsonObject> pushRequests = new CopyOnWriteArrayList<>();
    private static volatile boolean pushFailing;

    private NotifyRoutes() {}

    /** The notification list (a JSON array) the push server holds for a package. */
    public static void setNotifications(String packageName, String listJson) {
        notifications.put(packageName, JsonParser.parseString(listJson).getAsJsonArray());
    }

    /** While set, the push server answers 500. */
    public static void setPushFailing(boolean failing) { pushFailing = failing; }

    /** The request data ({"packageName":..,"userId":..}) of each push list request, in order. */
    public static List<JsonObject> getPushRequests() { return new ArrayList<>(pushRequests); }

    static void register(StubServer server) {
        server.route("/push/notifications", NotifyRoutes::push);
        server.route("/webview/page", NotifyRoutes::page);
    }

    private static void push(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("content=")) {
            StubServer.reply(exchange, 400, "{\"error\":\"content required\"}");
            return;
        }
        JsonObject data = JsonParser.parseString(body.substring("content=".length())).getAsJsonObject().getAsJsonObject("data");
        pushRequests.add(data);
        if (pushFailing) {
            StubServer.reply(exchange, 500, "");
            return;
        }
        JsonArray list = notifications.get(data.get("packageName").getAsString());
        if (list == null) {
            StubServer.reply(exchange, 404, "{\"error\":\"unknown package\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("content", list.toString());
        StubServer.reply(exchange, 200, answer.toString());
    }

    private static void page(HttpExchange exchange) throws IOException {
        String message = StubServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("message", "");
        String literal = new JsonPrimitive(message).toString().replace("<", "\\u003c").replace("'", "\\u0027");
        String html = "<html><body><h1>Message</h1>"
                + "<button id=\"send\" onclick='callbackHandler.postMessage(" + literal + ")'>Send</button></body></html>";
        StubServer.reply(exchange, 200, "text/html", html);
    }
}
