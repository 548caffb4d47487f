package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's routes for the core area: the SDK config server (/api3/sdk_config), the
 * privacy server (/get_privacy and the policy page /privacy_policy) and the debug server
 * (/register, /authuser, /showdebug). Tests change what the server holds through the static
 * setters.
 */
public final class CoreRoutes {
    private static volatile String sdkConfig;
    private static volatile boolean sdkConfigFailing;
    private static volatile boolean privacyFailing;
    private static final String COUNTRY = "US";
    private static final String REGION = "CA";
    private static final int PRIVACY_VERSION = 1;
    private static final Set<String> showDebugFor = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> authorizedUsers = new ConcurrentHashMap<>();

    private CoreRoutes() {}

    /** The config the server hands out; null for stubserver/sdk_config.json. */
    public static void setSdkConfig(String json) { sdkConfig = json; }

    /** While set, the config server answers 500. */
    public static void setSdkConfigFailing(boolean failing) { sdkConfigFailing = failing; }

    /** While set, the privacy server answers 500. */
    public static void setPrivacyFailing(boolean failing) { privacyFailing = failing; }

    /** The next /showdebug for this package answers "openDebugView". */
    public static void requestShowDebug(String packageName) { showDebugFor.add(packageName); }

    /** The user id last authorised (/authuser) for a package, or null. */
    public static String getAuthorizedUser(String packageName) { return authorizedUsers.get(packageName); }

    static void register(StubServer server) {
        server.route("/api3/sdk_config", ex -> {
            if (sdkConfigFailing) {
                StubServer.reply(ex, 500, "");
                return;
            }
            JsonObject request = StubServer.json(StubServer.body(ex));
            JsonObject data = request.has("data") ? request.getAsJsonObject("data") : new JsonObject();
            if (!data.has("appId")) {
                StubServer.reply(ex, 200, "{\"error\":\"appId missing\"}");
                return;
            }
            String config = sdkConfig;
            StubServer.reply(ex, 200, config != null ? config : StubServer.resource("sdk_config.json"));
        });
        server.route("/get_privacy", ex -> {
            JsonObject request = StubServer.json(StubServer.body(ex));
            if (privacyFailing) {
                StubServer.reply(ex, 500, "");
                return;
            }
            JsonObject reply = new JsonObject();
            if (!request.has("packageName")) {
                reply.addProperty("enable", false);
            } else {
                reply.addProperty("enable", true);
                reply.addProperty("version", PRIVACY_VERSION);
                reply.addProperty("privacy_url", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/privacy_policy?app=" + request.get("packageName").getAsString() + "&v=" + PRIVACY_VERSION);
                reply.addProperty("country", COUNTRY);
                reply.addProperty("region", REGION);
            }
            StubServer.reply(ex, 200, reply.toString());
        });
        server.route("/privacy_policy", ex -> {
            String query = ex.getRequestURI().getQuery();
            StubServer.reply(ex, 200, "text/html", "<html><body><h1>Privacy Policy</h1><p>"
                    + (query == null ? "" : query.replace("<", "&lt;")) + "</p></body></html>");
        });
        server.route("/register", ex -> {
            StubServer.body(ex);
            StubServer.reply(ex, 200, "{\"msg\":\"ok\"}");
        });
        server.route("/authuser", ex -> {
            JsonObject request = StubServer.json(StubServer.body(ex));
            if (!request.has("userid") || !request.has("packagename")) {
                StubServer.reply(ex, 200, "{\"msg\":\"invalid\"}");
                return;
            }
            authorizedUsers.put(request.get("packagename").getAsString(), request.get("userid").getAsString());
            StubServer.reply(ex, 200, "{\"msg\":\"ok\"}");
        });
        server.route("/showdebug", ex -> {
            JsonObject request = StubServer.json(StubServer.body(ex));
            boolean show = request.has("packagename") && showDebugFor.remove(request.get("packagename").getAsString());
            StubServer.reply(ex, 200, show ? "{\"msg\":\"openDebugView\"}" : "{\"msg\":\"none\"}");
        });
    }
}
