/*
 * Data model for a server-to-server bid response: a code, a message, a request id, an optional
 * winner and the losers. It is built with Gson from a JSONObject or from UTF-8 bytes, so the field
 * names must match the JSON keys.
 */
package com.velsavan.ad.model.bo;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnifiedS2SBidResponse {

    public static class Winner {
        public String partner;
        public String placementId;
        public double price;
        public String currency;
        public String payload;
        public Map<String, Object> extra;
        public long expiresAt;

        /**
         * Reads the burl entry from extra, and returns null when extra is null or the entry is
         * missing or not a string.
         */
        public String burl() {
            if (extra == null) {
                return null;
            }
            Object burlObj = extra.get("burl");
            if (burlObj instanceof String) {
                return (String) burlObj;
            }
            return null;
        }

        /**
         * expiresAt is compared in seconds against the current time plus the safety margin, and 0
         * or less means it never expires. With expiresAt 1000, now 990 and a margin of 10, the bid
         * counts as expired.
         */
        public boolean isExpired(double cacheableSafeSeconds) {
            if (expiresAt <= 0) {
                return false;
            }
            double nowSec = System.currentTimeMillis() / 1000.0;
            return nowSec + cacheableSafeSeconds >= expiresAt;
        }
    }

    public static class Loser {
        public String partner;
        public String placementId;
        public String lossReason;
    }

    public int code;
    public String message;
    public String requestId;
    public Winner winner;
    /**
     * Gson uses the implicit no-arg constructor, so this stays an empty list when the JSON has no
     * losers key.
     */
    public List<Loser> losers = new ArrayList<Loser>();

    public boolean hasWinner() {
        return winner != null;
    }

    public static UnifiedS2SBidResponse fromJSON(JSONObject object) {
        if (object == null) {
            return null;
        }
        // Null input gives null. Otherwise the object is turned back into text and parsed by Gson.
        return GSON.fromJson(object.toString(), UnifiedS2SBidResponse.class);
    }

    public static UnifiedS2SBidResponse fromJSONBytes(byte[] data) throws JSONException {
        if (data == null) {
            return null;
        }
        // The bytes are decoded as UTF-8, and text that is not a JSON object throws JSONException.
        return fromJSON(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }

    private static final Gson GSON = new Gson();
}
