package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The stub server's routes for the shell area. GrowthBook's feature endpoint
 * GET /api/features/{clientKey}: the features the server holds for that client key
 * (growthbook_features.json), or 400 for a key it doesn't know.
 */
final class ShellRoutes {
    private ShellRoutes() {}

    static void register(StubServer server) {
        JsonObject featuresByClientKey = load("growthbook_features.json");
        server.route("/api/features/", exchange -> {
            String clientKey = exchange.getRequestURI().getPath().substring("/api/features/".length());
            JsonObject features = featuresByClientKey.getAsJsonObject(clientKey);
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

    private static JsonObject load(String name) {
        try (InputStream in = ShellRoutes.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
