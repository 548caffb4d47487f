// Stand-in for the GrowthBook Java SDK's client (its package is not served by the registries here).
// Plain: it fetches the features from {apiHost}/api/features/{clientKey} on initialize and on
// refreshFeature (no server-sent events), and evaluates a feature on the global attributes: the
// first rule whose condition (attribute equals value) holds gives its forced value, or puts the
// user into its experiment by a hash of the hash attribute; else the default value.
package growthbook.sdk.java.multiusermode;

import growthbook.sdk.java.callback.FeatureRefreshCallback;
import growthbook.sdk.java.model.Experiment;
import growthbook.sdk.java.model.ExperimentResult;
import growthbook.sdk.java.multiusermode.configurations.Options;
import growthbook.sdk.java.multiusermode.configurations.UserContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowthBookClient {
    private final Options options;
    private volatile JSONObject features = new JSONObject();
    private volatile JSONObject attributes = new JSONObject();

    public GrowthBookClient(Options options) {
        this.options = options;
    }

    public void setGlobalAttributes(String attributesJson) {
        try {
            attributes = new JSONObject(attributesJson);
        } catch (JSONException e) {
            attributes = new JSONObject();
        }
    }

    public boolean initialize() {
        return refresh();
    }

    public void refreshFeature() {
        refresh();
    }

    private boolean refresh() {
        FeatureRefreshCallback callback = options.featureRefreshCallback;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(options.apiHost + "/api/features/" + options.clientKey).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("features request failed with HTTP " + code);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            features = new JSONObject(body).getJSONObject("features");
            if (callback != null) {
                callback.onRefresh(features.toString());
            }
            return true;
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
            return false;
        }
    }

    public Boolean isOn(String key, UserContext userContext) {
        Object value = evaluate(key);
        return !(value == null || value == JSONObject.NULL || Boolean.FALSE.equals(value) || "".equals(value)
                || (value instanceof Number && ((Number) value).doubleValue() == 0));
    }

    public <ValueType> ValueType getFeatureValue(String key, ValueType defaultValue, Class<ValueType> type, UserContext userContext) {
        Object value = evaluate(key);
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        if (type == String.class) {
            return type.cast(value.toString());
        }
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private Object evaluate(String key) {
        JSONObject feature = features.optJSONObject(key);
        if (feature == null) {
            return null;
        }
        JSONArray rules = feature.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null || !matches(rule.optJSONObject("condition"))) {
                continue;
            }
            if (rule.has("force")) {
                return rule.opt("force");
            }
            JSONArray variations = rule.optJSONArray("variations");
            String hashValue = attributes.optString(rule.optString("hashAttribute", "id"), "");
            if (variations == null || variations.length() == 0 || hashValue.isEmpty()) {
                continue;
            }
            String experimentKey = rule.optString("key", key);
            int variation = chooseVariation(fnv1a32(experimentKey + hashValue) % 1000 / 1000.0, rule.optJSONArray("weights"), variations.length());
            Object value = variations.opt(variation);
            if (options.trackingCallBackWithUser != null) {
                options.trackingCallBackWithUser.onTrack(new Experiment<>(experimentKey), new ExperimentResult<>(variation), UserContext.builder().build());
            }
            return value;
        }
        return feature.opt("defaultValue");
    }

    private boolean matches(JSONObject condition) {
        if (condition == null) {
            return true;
        }
        for (Iterator<String> names = condition.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!String.valueOf(condition.opt(name)).equals(String.valueOf(attributes.opt(name)))) {
                return false;
            }
        }
        return true;
    }

    // n in [0, 1) falls into the range of one variation; equal ranges when no weights are given
    private static int chooseVariation(double n, JSONArray weights, int count) {
        double end = 0;
        for (int i = 0; i < count; i++) {
            end += weights != null ? weights.optDouble(i, 0) : 1.0 / count;
            if (n < end) {
                return i;
            }
        }
        return count - 1;
    }

    private static long fnv1a32(String text) {
        long hash = 0x811c9dc5L;
        for (int i = 0; i < text.length(); i++) {
            hash ^= text.charAt(i);
            hash = (hash * 0x01000193L) & 0xffffffffL;
        }
        return hash;
    }
}
