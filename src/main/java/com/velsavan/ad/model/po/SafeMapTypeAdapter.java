package com.velsavan.ad.model.po;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a JSON object into a map (numbers as Double, arrays as lists, objects as maps). Any other
 * JSON value is skipped and read as null, so a malformed extraParams does not fail the config.
 */
public class SafeMapTypeAdapter extends TypeAdapter<Map<String, Object>> {
    private static final Gson GSON = new Gson();
    private static final TypeAdapter<Map<String, Object>> MAP_ADAPTER =
            GSON.getAdapter(new TypeToken<Map<String, Object>>() {});

    @Override
    public void write(JsonWriter out, Map<String, Object> value) throws IOException {
        MAP_ADAPTER.write(out, value);
    }

    @Override
    public Map<String, Object> read(JsonReader in) throws IOException {
        if (in.peek() != JsonToken.BEGIN_OBJECT) {
            in.skipValue();
            return null;
        }
        return MAP_ADAPTER.read(in);
    }
}
