package stubserver;

import com.google.gson.JsonObject;

/**
 * The stub server's routes for the shell area. GrowthBook's feature endpoint
 * GET /api/features/{clientKey}: the features the server holds for that client key
 * (growthbook_features.json), or 400 for a key it doesn't know.
 */
final class ShellRoutes {
    private ShellRoutes() {}

    static void register(StubServer server) {
        server.route("/api/features/", exchange -> {
            String clientKey = exchange.getRequestURI().getPath().substring("/api/features/".length());
            JsonObject features = StubServer.json(StubServer.resource("growthbook_features.json")).getAsJsonObject(clientKey);
            if (!"GET".equals(exchange.getRequestMethod()) || features == null) {
                StubServer.reply(exchange, 400, "{\"status\":400,\"error\":\"Invalid API key\"}");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 200);
            answer.add("features", features);
            StubServer.reply(exchange, 200, answer.toString());
        });
    }
}
