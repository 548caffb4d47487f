/*
 * Turns Candlestick SDK messages, keyed by topic, into small JSON text events and hands them to
 * CandlestickUtil.onCandlestickCallback. Until setReadyForNativeCallback is called, built events
 * are appended to cachedEventContents instead. That call sets isGameReady and replays the cache in
 * arrival order, after which each event is forwarded as soon as it is built. Topics outside the
 * recognised list produce no event and are only logged.
 */
package com.tortanix.connect;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class CandlestickEventHandler {
    private static final String TAG = "CandlestickEventHandler";
    /**
     * Created lazily by the first event that has to wait, and set back to null after the replay,
     * so it is null both before any early event and after readiness.
     */
    private ArrayList<String> cachedEventContents = null;
    /**
     * Nothing in this class resets it, so once true every later event bypasses the cache.
     */
    private boolean isGameReady = false;

    /**
     * Safe to call more than once: a second call finds the cache null and replays nothing.
     */
    public void setReadyForNativeCallback() {
        // Set before the replay so that any event built from here on is sent directly rather than
        // added to a list that is about to be discarded.
        this.isGameReady = true;
        // Identical events are not merged; each cached copy is replayed.
        if (this.cachedEventContents != null && this.cachedEventContents.size() != 0) {
            Iterator<String> it = this.cachedEventContents.iterator();
            while (it.hasNext()) {
                CandlestickUtil.onCandlestickCallback(it.next());
            }
            this.cachedEventContents.clear();
            this.cachedEventContents = null;
        }
    }

    public void onMessageReceived(String topic, Map<String, ?> payload) {
        String eventStr;
        // A null payload throws NullPointerException here before the topic is checked, and a null
        // topic throws on the first equals call.
        JSONObject jsonPayload = new JSONObject(Objects.requireNonNull(payload));
        if (topic.equals("com.candlestick.sdk.app-connect-manager.state-did-change")) {
            // optString gives an empty string for a missing key; status and account_id are copied
            // into the quoted fields as they are.
            String connectionStatus = jsonPayload.optString("status");
            String csAccountId = jsonPayload.optString("account_id");
            if (csAccountId == null) {
                csAccountId = "";
            }
            eventStr = String.format("{\"type\":\"%s\", \"connectionStatus\": \"%s\", \"csAccountId\":\"%s\"}", topic, connectionStatus, csAccountId);
        } else if (topic.equals("com.candlestick.sdk.flow-manager.state-did-change")) {
            // Both booleans are sent as quoted strings "true" or "false", not JSON booleans, and
            // missing keys count as false. app_variables is inserted as raw JSON; if it is missing
            // or not an object, requireNonNull throws NullPointerException and no event is built.
            eventStr = String.format("{\"type\":\"%s\", \"isFlowAvailable\": \"%s\", \"isAttPromptFlowPresented\":\"%s\", \"appVariables\": %s}", topic, jsonPayload.optBoolean("is_flow_available") ? "true" : "false", jsonPayload.optBoolean("is_att_prompt_flow_presented") ? "true" : "false", Objects.requireNonNull(jsonPayload.optJSONObject("app_variables")).toString());
        } else if (topic.equals("com.candlestick.sdk.user-did-claim-referral-reward")) {
            // The two reward topics and flow-did-finish carry only the type field.
            eventStr = "{\"type\":\"" + topic + "\"}";
        } else if (topic.equals("com.candlestick.sdk.user-did-claim-referrer-reward")) {
            eventStr = "{\"type\":\"" + topic + "\"}";
        } else if (topic.equals("com.candlestick.sdk.analytics.user-did-apply-to-external-test-group")) {
            eventStr = String.format("{\"type\":\"%s\", \"isUserInCSGroup\": \"%s\"}", topic, jsonPayload.optBoolean("is_user_in_cs_group") ? "true" : "false");
        } else if (topic.equals("com.candlestick.sdk.flow-manager.flow-did-finish")) {
            eventStr = "{\"type\":\"" + topic + "\"}";
        } else if (topic.equals("com.candlestick.sdk.iap-manager.user-did-open-iap-offer-by-url")) {
            String offerId = jsonPayload.optString("offer_id");
            if (offerId == null) {
                offerId = "";
            }
            // A missing or non-object offer_payload falls back to an empty object; offer_id abc
            // with no payload gives {"type":"…", "offerId": "abc", "offerPayload": {}}.
            JSONObject offerPayloadObject = jsonPayload.optJSONObject("offer_payload");
            String offerPayload = offerPayloadObject != null ? offerPayloadObject.toString() : null;
            if (offerPayload == null) {
                offerPayload = "{}";
            }
            // JSONObject.quote adds its own surrounding quotes and escaping, which is why the
            // offerId placeholder in the pattern has none.
            eventStr = String.format("{\"type\":\"%s\", \"offerId\": %s, \"offerPayload\": %s}", topic, JSONObject.quote(offerId), offerPayload);
        } else if (topic.equals("com.candlestick.sdk.iap-manager.user-did-open-invalid-iap-offer-by-url")) {
            String offerId = jsonPayload.optString("offer_id");
            if (offerId == null) {
                offerId = "";
            }
            eventStr = String.format("{\"type\":\"%s\", \"offerId\": %s}", topic, JSONObject.quote(offerId));
        } else if (topic.equals("com.candlestick.sdk.iap-manager.user-did-fail-to-open-iap-offer-by-url")) {
            String offerId = jsonPayload.optString("offer_id");
            if (offerId == null) {
                offerId = "";
            }
            eventStr = String.format("{\"type\":\"%s\", \"offerId\": %s}", topic, JSONObject.quote(offerId));
        } else {
            // Unrecognised topics leave eventStr null, so the block below neither caches nor
            // forwards anything.
            eventStr = null;
            Log.d(TAG, "Received Candlestick Event for topic: " + topic + ", with payload: " + jsonPayload);
        }
        if (eventStr != null) {
            if (this.isGameReady) {
                CandlestickUtil.onCandlestickCallback(eventStr);
                return;
            }
            // Events arriving before the game is ready are cached until setReadyForNativeCallback().
            if (this.cachedEventContents == null) {
                this.cachedEventContents = new ArrayList<>();
            }
            this.cachedEventContents.add(eventStr);
        }
    }
}
