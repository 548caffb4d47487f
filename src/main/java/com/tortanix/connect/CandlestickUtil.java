package com.tortanix.connect;

import com.candlestick.sdk.Candlestick;
import com.velsavan.core.LogTool;

import org.json.JSONObject;

/**
 * The Candlestick SDK's bridge to the game: CocosWrapper's calls go to the SDK, and the SDK's
 * messages reach the game's script through CandlestickEventHandler, held back until the game is
 * ready for them.
 */
public class CandlestickUtil {
    private static final String TAG = "CandlestickUtil";
    private static final CandlestickEventHandler eventHandler = new CandlestickEventHandler();

    static {
        Candlestick.setMessageListener(eventHandler::onMessageReceived);
    }

    public static void startFlow(String flowName) {
        LogTool.i(TAG, "startFlow: " + flowName);
        Candlestick.startFlow(flowName);
    }

    public static void disconnectCS() {
        Candlestick.disconnect();
    }

    public static void sendDeepLinkToCS(String deeplink) {
        Candlestick.handleDeepLink(deeplink);
    }

    public static void reportOfferStatus(String offerId, String offerStatus, String lootboxId, String lootboxReward) {
        Candlestick.reportOfferStatus(offerId, offerStatus, lootboxId, lootboxReward);
    }

    /** No App Set client is in this build, so there is no id to give. */
    public static String getGoogleAppSetId() {
        return "";
    }

    public static void setReadyForNativeCallback() {
        eventHandler.setReadyForNativeCallback();
    }

    public static void sendGroupStatus(boolean isUserInGroup, String subsId) {
        Candlestick.applyToExternalTestGroup(isUserInGroup, subsId);
    }

    /** eventStr: the event as a JSON object, handed to the game as a string. */
    public static void onCandlestickCallback(String eventStr) {
        CocosWrapper.runJsScript("if (onCandlestickCallback) onCandlestickCallback(" + JSONObject.quote(eventStr)
                + "); else cc.log(\"JS callback failed because onCandlestickCallback does not exist\");");
    }
}
