/*
 * Drives an offer-wall SDK and reports rewards back to JavaScript. The calls must come in order.
 * initOfferWall stores the context, configures the manager and registers listeners. startOfferWall
 * starts the SDK for a user and sets isStarted on success. showOfferWall works only after that,
 * and it records the currency that the dismiss listener later requests. Rewards and reward
 * failures arrive on the reward listener and are turned into JavaScript calls through
 * CocosWrapper.
 */
package net.brilano.offerwall;

import android.app.Activity;
import android.content.Context;

import com.velsavan.offerwall.OfferWallManager;
import com.velsavan.offerwall.config.OfferWallConfig;
import com.velsavan.offerwall.config.OfferWallShowOptions;
import com.velsavan.offerwall.listener.OfferWallListener;
import com.velsavan.offerwall.listener.OfferWallRewardListener;
import com.velsavan.offerwall.listener.OfferWallStartCallback;
import com.velsavan.offerwall.model.OfferWallError;
import com.velsavan.offerwall.model.OfferWallRewardResult;
import com.velsavan.offerwall.model.VirtualCurrencyOptions;
import com.tortanix.connect.CocosWrapper;
import com.brilano.tortanix.ZenLog;

import java.util.Locale;

public class ZenOfferWallWrapper {

    /**
     * startOfferWall casts this to Activity, so initOfferWall must be given an Activity.
     */
    private static Context context;

    private static String TAG = "ZenOfferWall";
    /**
     * Set by showOfferWall and read by the dismiss listener to request that currency. It stays
     * empty until the first show.
     */
    private static String currencyId = "";
    private static String userId;
    /**
     * Gates showOfferWall. It is set by the start callbacks.
     */
    private static boolean isStarted = false;

    public static void initOfferWall(Context c){
        context = c;
        OfferWallConfig config = new OfferWallConfig.Builder("YOUR_OFFERWALL_APP_ID", "YOUR_OFFERWALL_APP_KEY")
                .virtualCurrencySecurityToken("YOUR_VIRTUAL_CURRENCY_SECURITY_TOKEN")
                .build();
        OfferWallManager manager = OfferWallManager.getInstance();
        manager.configure(config);

        OfferWallListener listener = new OfferWallListener() {
            @Override
            public void onOfferWallWillShow(String placementId) {
                ZenLog.print(TAG, "OfferWall will show: " + placementId);
            }
            
            @Override
            public void onOfferWallDidShow(String placementId) {
                ZenLog.print(TAG, "OfferWall did show: " + placementId);
            }
            
            @Override
            public void onOfferWallDidDismiss(String placementId) {
                ZenLog.print(TAG, "OfferWall did dismiss: " + placementId);
                // After every dismissal, the currency recorded by the last showOfferWall is
                // requested with the reward toast turned off.
                VirtualCurrencyOptions.Builder builder = new VirtualCurrencyOptions.Builder();
                builder.currencyId(currencyId);
                builder.toastOnReward(false);
                manager.requestVirtualCurrency(builder.build());
            }
            
            @Override
            public void onOfferWallDidFail(String placementId, OfferWallError error) {
                ZenLog.print(TAG, "OfferWall failed: " + placementId + ", error: " + error.getMessage());
            }
            
            @Override
            public void onOfferWallDidClick(String placementId) {
                ZenLog.print(TAG, "OfferWall clicked: " + placementId);
            }
        };
        manager.setOfferWallListener(listener);

        OfferWallRewardListener rewardListener = new OfferWallRewardListener() {
            @Override
            public void onOfferWallReward(OfferWallRewardResult result) {
                // The defaults let the JavaScript callback receive all five arguments even when
                // result is null. Null strings are replaced with empty ones below.
                double amount = 0;
                // This local shadows the static currencyId, so the reward path never changes the
                // currency used on dismiss.
                String currencyId = "";
                String currencyName = "";
                String placementId = "";
                String transactionId = "";
                if (result != null) {
                    amount = result.getDeltaOfCoins();
                    currencyId = result.getCurrencyId();
                    if(currencyId == null) currencyId = "";
                    currencyName = result.getCurrencyName();
                    if(currencyName == null) currencyName = "";
                    placementId = result.getPlacementId();
                    if(placementId == null) placementId = "";
                    result.getTimestamp();
                    transactionId = result.getTransactionId();
                    if(transactionId == null) transactionId = "";
                }
                ZenLog.print(TAG, "OfferWall reward: amount=" + amount +
                        ", currency=" + currencyName);
                // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so
                // an amount of 25 appears as 25.000000. The string arguments are escaped before
                // they are placed inside quotes.
                CocosWrapper.runJsScript(String.format(Locale.US,
                        "if (onOfferWallRewardSuccess) onOfferWallRewardSuccess(\"%s\", \"%s\", \"%s\", %f, \"%s\");",
                        escapeForJs(placementId), escapeForJs(currencyId), escapeForJs(currencyName), amount,
                        escapeForJs(transactionId)));
            }

            @Override
            public void onOfferWallRewardFailed(OfferWallError error) {
                // A null error is reported as unknown.
                String msg = error != null ? error.getMessage() : "unknown";
                ZenLog.print(TAG, "OfferWall reward failed: " + msg);
                CocosWrapper.runJsScript(String.format(Locale.US,
                        "if (onOfferWallRewardFailed) onOfferWallRewardFailed(\"%s\");", escapeForJs(msg)));
            }
        };
        manager.setRewardListener(rewardListener);
    }

    /**
     * Ignored for an empty id, for the id already started, and before initOfferWall. The id is
     * handed to the offer wall; userId is recorded only on success, so a failed start can be
     * retried with the same id.
     */
    public static void startOfferWall(String newUserId){
        if(newUserId == null || newUserId.isEmpty()){
            return;
        }

        if(userId != null && userId.equals(newUserId)){
            return;
        }

        if(context == null){
            return;
        }

        // The user id is handed to the manager before start, whether or not the start later
        // succeeds.
        OfferWallManager.getInstance().updateUserId(newUserId);
        OfferWallManager.getInstance().start((Activity) context, new OfferWallStartCallback() {
            @Override
            public void onSuccess() {
                isStarted = true;
                userId = newUserId;
                ZenLog.print(TAG, "OfferWall initialized successfully");
            }
            
            @Override
            public void onFailure(OfferWallError error) {
                // A failure after an earlier success also clears isStarted, while userId keeps the
                // earlier id.
                isStarted = false;
                ZenLog.print(TAG, "OfferWall init failed: " + error.getMessage());
            }
        });
    }

    public static void showOfferWall(String placementId, String curId){
        if(!isStarted){
            return;
        }
        // A null currency id falls back to coins.
        currencyId = curId == null? "coins":curId;
        OfferWallShowOptions options = new OfferWallShowOptions.Builder().build();
        OfferWallManager.getInstance().show(placementId, options);
    }

    // Escapes characters that would break a JS string literal; null stays null.
    private static String escapeForJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are escaped first so that those added for quotes and newlines stay single.
        // For example, a"b becomes a\"b.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
