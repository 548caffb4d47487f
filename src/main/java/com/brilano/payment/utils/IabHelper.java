/*
 * Wraps one BillingClient behind callback listeners. startSetup builds the client and connects,
 * and the query, purchase and consume calls then run on that client. An inventory query chains
 * four asynchronous steps, each starting the next from its own callback: in-app product details,
 * subscription details, owned in-app purchases, then owned subscriptions. A purchase flow parks
 * its listener and item type in fields that the client-wide purchases-updated callback reads and
 * clears, so one flow at a time is tracked. Library results become IabResults through result.
 */
package com.brilano.payment.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing on the Play Billing library: connects, queries products and owned purchases,
 * launches purchases and consumes them. Every purchase is checked against the app's public key
 * (the RSA key of the Play Console, base64) before it is reported as bought or owned; a purchase
 * whose signature does not verify is reported as IABHELPER_VERIFICATION_FAILED or left out.
 */
public class IabHelper {
    /**
     * Own result codes sit far below the library's response codes, so an IabResult's code shows
     * which side produced it.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    static final String TAG = "IabHelper";

    // read by ZNativeUtil: this helper runs on Play Billing's product-details API, not v4's
    public static boolean IS_USE_V4_BILLING = false;
    public static boolean IS_PRODUCT_DETAILS_SUPPORTED = true;
    /**
     * Empty until a successful setup's billing-config query answers; a failed query leaves the
     * previous value in place.
     */
    public static String countryCode = "";

    boolean mDebugLog = false;
    /**
     * True only between a connection that reported OK and the next disconnect or dispose.
     */
    boolean mSetupDone = false;
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until startSetup and again after dispose; every query, purchase and consume call uses
     * it directly, so startSetup must run first.
     */
    BillingClient mBillingClient;
    OnIabSetupFinishedListener mSetupListener;
    /**
     * Listener of the purchase flow in progress, set by launchPurchaseFlow and taken back by
     * onPurchasesUpdated or by a failed launch.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Item type of that flow, given to each Purchase built from its update.
     */
    String mPurchasingItemType;
    /**
     * Inventory of the last query that finished all four steps; launchPurchaseFlow looks up
     * replaced subscriptions here, so a subscription change needs a prior queryInventoryAsync.
     */
    Inventory mLastInventory;

    public interface OnIabSetupFinishedListener {
        /** isRetry: the result of retryBillingServiceConnection rather than of startSetup. */
        void onIabSetupFinished(IabResult result, boolean isRetry);
    }

    /**
     * Called exactly once per queryInventoryAsync: with a null inventory on the first failed step,
     * or with OK and the filled inventory.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Info is null on every failure before a purchase was parsed; on a failed signature check the
     * parsed purchase is still passed, with IABHELPER_VERIFICATION_FAILED.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper does not hold on to a caller's Activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupListener = listener;
        // Purchase results arrive through onPurchasesUpdated, not through the return of
        // launchPurchaseFlow.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        connect(false);
    }

    /**
     * Reuses the client built by startSetup, so startSetup must have run; the setup listener then
     * gets the result with isRetry true.
     */
    public void retryBillingServiceConnection() {
        logDebug("Retrying billing service connection.");
        connect(true);
    }

    private void connect(final boolean isRetry) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A later disconnect sets this back to false without telling the listener;
                // retryBillingServiceConnection is the way back.
                mSetupDone = billingResult.getResponseCode() == BillingResponseCode.OK;
                if (mSetupDone) {
                    // The country is fetched only after a successful connection, and the setup
                    // listener does not wait for it.
                    queryCountryCode();
                }
                mSetupListener.onIabSetupFinished(mSetupDone
                        ? new IabResult(BillingResponseCode.OK, "Setup successful.")
                        : result(billingResult), isRetry);
            }

            @Override
            public void onBillingServiceDisconnected() {
                mSetupDone = false;
                logDebug("Billing service disconnected.");
            }
        });
    }

    // the country of the user's Play account, read by ZNativeUtil.getStoreCountryCode
    private void queryCountryCode() {
        mBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (billingResult, config) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && config != null) {
                countryCode = config.getCountryCode();
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mBillingClient != null) {
            // The connection is ended before the reference is dropped; afterwards startSetup must
            // run again before any other call.
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mSetupListener = null;
        mPurchaseListener = null;
    }

    /**
     * Queries the details of the given products (when querySkuDetails) and then the owned purchases
     * of both types. The inventory carries customParam back to the listener.
     */
    public void queryInventoryAsync(String customParam, boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        // One Inventory is filled by all four steps and carries customParam back to the listener.
        final Inventory inv = new Inventory(customParam);
        // With querySkuDetails false both lists become null, so the two detail steps pass straight
        // on and only owned purchases are read.
        final List<String> items = querySkuDetails ? moreItemSkus : null;
        final List<String> subs = querySkuDetails ? moreSubsSkus : null;
        // Steps run strictly one after another; a failing step reports and stops the chain, so
        // mLastInventory keeps its old value.
        queryDetails(ProductType.INAPP, items, inv, listener, () ->
                queryDetails(ProductType.SUBS, subs, inv, listener, () ->
                        queryPurchases(ProductType.INAPP, inv, listener, () ->
                                queryPurchases(ProductType.SUBS, inv, listener, () -> {
                                    mLastInventory = inv;
                                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.OK, "Inventory refresh successful."), inv);
                                }))));
    }

    private void queryDetails(String type, List<String> skus, final Inventory inv,
                              final QueryInventoryFinishedListener listener, final Runnable next) {
        // Null or empty list: no request is made, and control goes straight to the next step.
        if (skus == null || skus.isEmpty()) {
            next.run();
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, detailsList) -> {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        // The partly filled inventory is dropped and the listener gets null.
                        listener.onQueryInventoryFinished(result(billingResult), null);
                        return;
                    }
                    // Ids the store returns no details for are simply missing from the inventory.
                    for (ProductDetails d : detailsList) {
                        inv.addProductDetails(d);
                    }
                    next.run();
                });
    }

    private void queryPurchases(final String type, final Inventory inv,
                                final QueryInventoryFinishedListener listener, final Runnable next) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        listener.onQueryInventoryFinished(result(billingResult), null);
                        return;
                    }
                    for (com.android.billingclient.api.Purchase p : purchases) {
                        // Checked before parsing, so an unverified purchase never reaches the
                        // inventory and callers never see it as owned.
                        if (!verifyPurchase(mSignatureBase64, p.getOriginalJson(), p.getSignature())) {
                            Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item: " + p.getOriginalJson());
                            continue;
                        }
                        // A purchase whose JSON does not parse is logged and left out; the step
                        // still succeeds.
                        try {
                            inv.addPurchase(new Purchase(type, p.getOriginalJson(), p.getSignature()));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse purchase data: " + p.getOriginalJson());
                        }
                    }
                    next.run();
                });
    }

    /**
     * Launches the Play purchase screen. For a subscription, oldSkus are the products it replaces:
     * the first of them that the last inventory holds is given as the purchase to replace.
     */
    public void launchPurchaseFlow(Activity act, ProductDetails productDetails, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // In-app products have no subscription offers, so only subscriptions get an offer token,
        // that of the first offer in the library's order.
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            product.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product.build()));

        if (ProductType.SUBS.equals(itemType) && oldSkus != null && !oldSkus.isEmpty()) {
            // Replacing a subscription needs the device to support subscription updates; otherwise
            // the listener fails at once and no flow starts.
            if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() != BillingResponseCode.OK) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Subscription updates are not available."), null);
                return;
            }
            // Only the first old sku found in the last inventory is replaced: oldSkus [a, b] with
            // only b owned replaces b, and with neither owned the flow buys without replacing.
            for (String sku : oldSkus) {
                Purchase old = mLastInventory != null ? mLastInventory.getPurchase(sku) : null;
                if (old != null) {
                    flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(old.getToken()).build());
                    break;
                }
            }
        }

        logDebug("Constructing buy intent for " + productDetails.getProductId() + ", item type: " + itemType);
        // Stored before launching because the result comes later through onPurchasesUpdated, which
        // reads both fields.
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        BillingResult launched = mBillingClient.launchBillingFlow(act, flow.build());
        // A launch that fails never reaches onPurchasesUpdated, so the listener is cleared and
        // told here instead.
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(result(launched), null);
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // Read and cleared first, so a flow's listener serves one update only; an update arriving
        // with no flow in progress is only logged.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) {
            logDebug("Purchase update without a purchase flow: " + billingResult.getResponseCode());
            return;
        }
        // OK with no purchases becomes IABHELPER_BAD_RESPONSE; a user cancel arrives as
        // USER_CANCELED and result turns it into -1005.
        if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(billingResult.getResponseCode() == BillingResponseCode.OK
                    ? new IabResult(IABHELPER_BAD_RESPONSE, "No purchase in the response.") : result(billingResult), null);
            return;
        }
        // With several purchases in one update the listener is called once for each of them.
        for (com.android.billingclient.api.Purchase p : purchases) {
            Purchase purchase;
            try {
                // Parsed before verifying so the sku can go into the message and the failed
                // purchase can still be handed over.
                purchase = new Purchase(mPurchasingItemType, p.getOriginalJson(), p.getSignature());
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                continue;
            }
            if (!verifyPurchase(mSignatureBase64, p.getOriginalJson(), p.getSignature())) {
                Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                continue;
            }
            logDebug("Purchase signature successfully verified.");
            listener.onIabPurchaseFinished(new IabResult(BillingResponseCode.OK, "Success"), purchase);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
        // Consuming lets an in-app product be bought again; the listener gets the same Purchase
        // back with OK or the mapped failure.
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build(),
                (billingResult, purchaseToken) -> listener.onConsumeFinished(purchase,
                        billingResult.getResponseCode() == BillingResponseCode.OK
                                ? new IabResult(BillingResponseCode.OK, "Successful consume of sku " + purchase.getSku())
                                : result(billingResult)));
    }

    private static IabResult result(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        // Only USER_CANCELED is renamed; any other code passes through with the library's debug
        // message.
        return new IabResult(code == BillingResponseCode.USER_CANCELED ? IABHELPER_USER_CANCELLED : code,
                billingResult.getDebugMessage());
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData under the base64 X.509 public
     * key; false for any missing part or a key or signature that does not decode.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty also covers null, so any missing part fails before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key must be the base64 of an X.509 encoded RSA key; one that does not decode
            // throws and ends in the catch as false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            // Checked against the exact JSON text Play signed, so that text must reach here
            // unchanged.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        // Debug lines appear only after enableDebugLogging(true); warnings and errors always log.
        if (mDebugLog) Log.d(TAG, msg);
    }
}
