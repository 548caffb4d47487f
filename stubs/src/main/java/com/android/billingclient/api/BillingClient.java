// Stand-in for Play Billing's client (a billing service, not rebuilt). It connects after a post to
// the main looper, lists the products a test registered (addProduct), and answers every purchase
// unpaid (USER_CANCELED) unless a test let the next one through (letNextPurchaseThrough). Purchases
// let through are owned until consumed. The Play account's country is the device's (its locale's).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    /**
     * Static, so registered products, owned purchases and the next purchase are shared by every
     * client in the process and survive endConnection.
     */
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token, with their product type. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private static class Owned {
        final String productType;
        final Purchase purchase;

        Owned(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored; unlike the real client, no Play Store service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always finishes OK after a main-looper post; onBillingServiceDisconnected is never called,
     * unlike a real connection that can drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Only SUBSCRIPTIONS_UPDATE is reported supported; the real client answers from the
        // device's Play Store.
        return FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature)
                ? BillingResult.of(BillingResponseCode.OK, "")
                : BillingResult.of(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        main.post(() -> {
            if (!connected) {
                listener.onProductDetailsResponse(disconnected(), Collections.emptyList());
                return;
            }
            List<ProductDetails> found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product wanted : params.products) {
                    ProductDetails details = products.get(wanted.productId);
                    if (details != null && details.getProductType().equals(wanted.productType)) {
                        found.add(details);
                    }
                }
            }
            listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> {
            if (!connected) {
                listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
                return;
            }
            List<Purchase> found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (Owned o : owned.values()) {
                    if (o.productType.equals(params.productType)) {
                        found.add(o.purchase);
                    }
                }
            }
            listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), found);
        });
    }

    /** Opens no purchase screen: the purchase ends unpaid unless a test let the next one through. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = nextPurchase;
            nextPurchase = null;
            if (purchase != null) {
                // The purchase is owned from launch, keyed by its token, so a reused token
                // replaces the earlier one.
                owned.put(purchase.getPurchaseToken(), new Owned(params.productDetails().getProductType(), purchase));
            }
        }
        main.post(() -> {
            if (purchasesUpdatedListener == null) return;
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        BillingResult.of(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase));
            }
        });
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        main.post(() -> {
            if (!connected) {
                listener.onBillingConfigResponse(disconnected(), null);
                return;
            }
            listener.onBillingConfigResponse(BillingResult.of(BillingResponseCode.OK, ""), new BillingConfig(Locale.getDefault().getCountry()));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        main.post(() -> {
            boolean consumed;
            synchronized (BillingClient.class) {
                consumed = connected && owned.remove(params.purchaseToken) != null;
            }
            listener.onConsumeResponse(consumed ? BillingResult.of(BillingResponseCode.OK, "")
                    : connected ? BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.") : disconnected(),
                    params.purchaseToken);
        });
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service not connected.");
    }

    // ---- stand-in only: test hooks ----

    /** Registers a product that product queries list. */
    public static synchronized void addProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    /** The next purchase flow completes with this purchase (signed by the test) instead of unpaid. */
    public static synchronized void letNextPurchaseThrough(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener, where the real builder throws IllegalArgumentException;
         * updates are then dropped at the post.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
