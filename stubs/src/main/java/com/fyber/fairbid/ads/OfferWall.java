// Stand-in for FairBid's offer wall (an ad/reward service, not rebuilt). After start(), show() reports
// the wall shown and then dismissed, each after a post to the main looper (no offers are drawn). A
// currency request answers, through the listener given at start, the coins a test credited since the
// last request (creditCurrency), none by default, or the server error a test set (failNextCurrencyRequest).
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.fairbid.ads.offerwall.OfferWallListener;
import com.fyber.fairbid.ads.offerwall.ShowOptions;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse;
import com.fyber.fairbid.internal.VirtualCurrencySettings;
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfferWall {
    private static final String TAG = "OfferWall";
    private static boolean started;
    private static String userId;
    private static OfferWallListener listener;
    private static VirtualCurrencySettings currencySettings;
    private static final List<OfferWallPrivacyConsent> consents = new ArrayList<>();
    private static final List<Credit> credits = new ArrayList<>();
    private static int transactions;
    private static String failure;

    private static class Credit {
        final String currencyId;
        final String currencyName;
        final double amount;
        final String transactionId;

        Credit(String currencyId, String currencyName, double amount, String transactionId) {
            this.currencyId = currencyId;
            this.currencyName = currencyName;
            this.amount = amount;
            this.transactionId = transactionId;
        }
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setConsent(OfferWallPrivacyConsent consent) {
        consents.add(consent);
    }

    public static void start(Activity activity, String appId, OfferWallListener offerWallListener, String token) {
        start(activity, appId, offerWallListener, token, false, null);
    }

    public static synchronized void start(Activity activity, String appId, OfferWallListener offerWallListener,
                                          String token, boolean disableAdvertisingId, VirtualCurrencySettings settings) {
        // The activity, app id, token and advertising-id flag only reach the log here, while the
        // FairBid SDK uses them to start.
        listener = offerWallListener;
        currencySettings = settings;
        started = true;
        Log.i(TAG, "start app " + appId + ", user " + userId + ", consents " + consents);
    }

    public static void show() {
        show(new ShowOptions(), null);
    }

    public static void show(ShowOptions options) {
        show(options, null);
    }

    public static void show(ShowOptions options, String placementId) {
        final OfferWallListener current;
        synchronized (OfferWall.class) {
            current = listener;
        }
        if (current == null) {
            Log.w(TAG, "show before start: " + placementId);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // No offer wall screen opens here and the options are ignored: onShow and onClose follow
        // back to back, whereas in FairBid onClose comes only when the user leaves the wall.
        main.post(() -> {
            current.onShow(placementId);
            main.post(() -> current.onClose(placementId));
        });
    }

    public static void requestCurrency() {
        request(null);
    }

    public static void requestCurrency(VirtualCurrencyRequestOptions options) {
        request(options.getCurrencyId());
    }

    /**
     * No currency server is asked here; the answer is built only from coins added through
     * creditCurrency, or from the error set by failNextCurrencyRequest.
     */
    private static void request(String currencyId) {
        final VirtualCurrencyListener currencyListener;
        double delta = 0;
        String id = currencyId;
        String name = null;
        String transactionId = null;
        synchronized (OfferWall.class) {
            if (!started || currencySettings == null || currencySettings.getListener() == null) {
                Log.w(TAG, "currency request without a started wall and a currency listener");
                return;
            }
            currencyListener = currencySettings.getListener();
            if (failure != null) {
                final VirtualCurrencyErrorResponse error = new VirtualCurrencyErrorResponse(
                        com.fyber.fairbid.ads.offerwall.OfferWallError.VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR, failure, currencyId);
                failure = null;
                new Handler(Looper.getMainLooper()).post(() -> currencyListener.onVirtualCurrencyError(error));
                return;
            }
            for (Iterator<Credit> it = credits.iterator(); it.hasNext(); ) {
                Credit credit = it.next();
                if (currencyId == null || currencyId.equals(credit.currencyId)) {
                    it.remove();
                    delta += credit.amount;
                    id = credit.currencyId;
                    name = credit.currencyName;
                    transactionId = credit.transactionId;
                }
            }
        }
        final VirtualCurrencySuccessfulResponse response = new VirtualCurrencySuccessfulResponse(delta, id, name, transactionId);
        new Handler(Looper.getMainLooper()).post(() -> currencyListener.onVirtualCurrencySuccess(response));
    }

    // ---- stand-in only: test hooks ----

    /** The next currency request fails: the currency server answers this error message. */
    public static synchronized void failNextCurrencyRequest(String serverErrorMessage) {
        failure = serverErrorMessage;
    }

    /** Credits the user with coins of a currency; the next currency request for it answers them. */
    public static synchronized void creditCurrency(String currencyId, String currencyName, double amount) {
        credits.add(new Credit(currencyId, currencyName, amount, "tx-" + (++transactions)));
    }
}
