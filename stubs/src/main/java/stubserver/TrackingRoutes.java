package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stub server's routes for the tracking area: the SDK's HTTP event queue (/api3/sdk_event),
 * the user profile (/api3/get_user_profile), user act events (/api3/get_user_act_event), the LTV
 * statistic (/api3/get_ltv_statistics) and Facebook's standard-event config
 * (/fb_standard_event_config). Tests set what the server holds through the static setters and read
 * the requests it received with {@link #received(String)}.
 */
public final class TrackingRoutes {
    private static final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> userProfiles = new ConcurrentHashMap<>();
    private static final Map<String, JsonArray> userActEvents = new ConcurrentHashMap<>();
    private static volatile JsonArray ltvThresholds = new JsonArray();
    private static volatile Integer fbLevelAchieveStart = 1;
    private static volatile boolean sdkEventFailing;
    private static final AtomicInteger sdkEventRefused = new AtomicInteger();

    private TrackingRoutes() {}

    /** While set, the event queue's server answers 500 and keeps nothing. */
    public static void setSdkEventFailing(boolean failing) { sdkEventFailing = failing; }

    /** How many posts to the event queue's server were refused while it failed. */
    public static int getSdkEventRefused() { return sdkEventRefused.get(); }

    /** The profile ({"payback":..,"events":[{"event_name":..,"only_once":..}]}) of a user id or Adjust id. */
    public static void putUserProfile(String id, String profileJson) {
        userProfiles.put(id, JsonParser.parseString(profileJson).getAsJsonObject());
    }

    /** The user act events (a JSON array of SDK events) held for a user id. */
    public static void putUserActEvents(String userId, String eventsJson) {
        userActEvents.put(userId, JsonParser.parseString(eventsJson).getAsJsonArray());
    }

    /** Today's LTV thresholds: a JSON array of {"revenue_threshold":..,"event":{..}}. */
    public static void setLtvThresholds(String recordsJson) {
        ltvThresholds = JsonParser.parseString(recordsJson).getAsJsonArray();
    }

    /** The lowest level Facebook's level events are sent for; null: the server holds no config. */
    public static void setFbLevelAchieveStart(Integer level) { fbLevelAchieveStart = level; }

    /** The request bodies a route received (and kept), in order. */
    public static List<JsonObject> received(String path) {
        return new ArrayList<>(received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()));
    }

    static void register(StubServer server) {
        server.route("/api3/sdk_event", ex -> {
            if (sdkEventFailing) {
                sdkEventRefused.incrementAndGet();
                StubServer.reply(ex, 500, "");
                return;
            }
            JsonObject request = take(ex);
            if (!request.has("event_name")) {
                StubServer.reply(ex, 400, "{\"err_code\":\"INVALID_PARAM\"}");
                return;
            }
            JsonObject reply = ok();
            reply.addProperty("received", received("/api3/sdk_event").size());
            StubServer.reply(ex, 200, reply.toString());
        });
        server.route("/api3/get_user_profile", ex -> {
            JsonObject request = take(ex);
            String userId = string(request, "userId");
            String adjustId = string(request, "adjustId");
            if (userId.isEmpty() && adjustId.isEmpty()) {
                StubServer.reply(ex, 200, "{\"err_code\":\"INVALID_PARAM\"}");
                return;
            }
            JsonObject profile = userProfiles.get(userId);
            if (profile == null) {
                profile = userProfiles.get(adjustId);
            }
            if (profile == null) {
                StubServer.reply(ex, 200, "{\"err_code\":\"NOT_FOUND\"}");
                return;
            }
            JsonObject reply = profile.deepCopy();
            reply.addProperty("err_code", "OK");
            StubServer.reply(ex, 200, reply.toString());
        });
        server.route("/api3/get_user_act_event", ex -> {
            String userId = string(take(ex), "userId");
            if (userId.isEmpty()) {
                StubServer.reply(ex, 200, "{\"err_code\":\"INVALID_PARAM\"}");
                return;
            }
            JsonObject reply = ok();
            reply.add("events", userActEvents.getOrDefault(userId, new JsonArray()).deepCopy());
            StubServer.reply(ex, 200, reply.toString());
        });
        server.route("/api3/get_ltv_statistics", ex -> {
            if (string(take(ex), "packageName").isEmpty()) {
                StubServer.reply(ex, 200, "{\"err_code\":\"INVALID_PARAM\"}");
                return;
            }
            JsonObject reply = ok();
            reply.addProperty("server_time", System.currentTimeMillis() / 1000);
            reply.add("previous_oneday_ad_ltv", ltvThresholds.deepCopy());
            StubServer.reply(ex, 200, reply.toString());
        });
        server.route("/fb_standard_event_config", ex -> {
            JsonObject request = take(ex);
            Integer levelStart = fbLevelAchieveStart;
            JsonObject reply = new JsonObject();
            if (string(request, "packageName").isEmpty()) {
                reply.addProperty("error", "packageName missing");
            } else if (levelStart == null) {
                reply.addProperty("error", "no standard event config for " + string(request, "packageName"));
            } else {
                reply.addProperty("level_achieve_start", levelStart);
            }
            StubServer.reply(ex, 200, reply.toString());
        });
    }

    /** Parses the request body and keeps it in the route's received list. */
    private static JsonObject take(HttpExchange ex) throws IOException {
        JsonObject request = StubServer.json(StubServer.body(ex));
        received.computeIfAbsent(ex.getHttpContext().getPath(), p -> new CopyOnWriteArrayList<>()).add(request);
        return request;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("err_code", "OK");
        return reply;
    }
}
