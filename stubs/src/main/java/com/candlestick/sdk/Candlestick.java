// Stand-in for the Candlestick SDK (in-app customer flows, referrals, offers by URL). Plain: it has
// no server, so it knows no flows, accounts or offers; each call answers with the message the SDK
// publishes for that state, on the listener the app set.
package com.candlestick.sdk;

import java.util.HashMap;
import java.util.Map;

public final class Candlestick {
    private static final String TOPIC = "com.candlestick.sdk.";

    public interface MessageListener {
        void onMessageReceived(String topic, Map<String, ?> payload);
    }

    private static MessageListener listener;

    private Candlestick() {}

    public static void setMessageListener(MessageListener messageListener) {
        listener = messageListener;
    }

    /** No flow is known: the flow manager reports none available. */
    public static void startFlow(String flowName) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("flow_name", flowName);
        payload.put("is_flow_available", false);
        payload.put("is_att_prompt_flow_presented", false);
        payload.put("app_variables", new HashMap<String, Object>());
        publish("flow-manager.state-did-change", payload);
    }

    public static void disconnect() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("status", "disconnected");
        payload.put("account_id", "");
        publish("app-connect-manager.state-did-change", payload);
    }

    /** No offer is known: an offer link is reported invalid. */
    public static void handleDeepLink(String deepLink) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("url", deepLink);
        publish("iap-manager.user-did-open-invalid-iap-offer-by-url", payload);
    }

    public static void reportOfferStatus(String offerId, String offerStatus, String lootboxId, String lootboxReward) {
    }

    public static void applyToExternalTestGroup(boolean isUserInGroup, String subscriptionId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("is_user_in_cs_group", isUserInGroup);
        payload.put("subscription_id", subscriptionId);
        publish("analytics.user-did-apply-to-external-test-group", payload);
    }

    private static void publish(String topic, Map<String, Object> payload) {
        if (listener != null) {
            listener.onMessageReceived(TOPIC + topic, payload);
        }
    }
}
