package com.velsavan.tracking.utils;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class JsonObjectUtils {

    /**
     * Which value a key keeps when both objects hold it.
     */
    public enum ConflictStrategy {
        PREFER_FIRST_OBJ
    }

    /**
     * Adds to target each property of source; on a key that both hold, the strategy decides.
     */
    public static JsonObject extendJsonObject(JsonObject target, ConflictStrategy strategy, JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (strategy == ConflictStrategy.PREFER_FIRST_OBJ && target.has(entry.getKey())) {
                continue;
            }
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return target;
    }

    public static Bundle toBundle(JsonObject jsonObject) {
        return toBundle(jsonObject, new Bundle());
    }

    /**
     * Puts each property into bundle: strings, numbers (whole ones as long) and booleans as such,
     * anything else as its JSON text; JSON nulls are left out.
     */
    public static Bundle toBundle(JsonObject jsonObject, Bundle bundle) {
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            if (!value.isJsonPrimitive()) {
                bundle.putString(key, value.toString());
                continue;
            }
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                bundle.putBoolean(key, primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                if (number == Math.rint(number) && !Double.isInfinite(number)) {
                    bundle.putLong(key, primitive.getAsLong());
                } else {
                    bundle.putDouble(key, number);
                }
            } else {
                bundle.putString(key, primitive.getAsString());
            }
        }
        return bundle;
    }
}
