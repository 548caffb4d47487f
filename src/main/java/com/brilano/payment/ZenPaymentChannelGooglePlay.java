/*
 * Connects the shared payment-channel interface to Google Play billing through IabHelper and
 * reports every outcome to one ZenPaymentListener. The call order matters: init stores the config,
 * activity and listener, onCreate builds the helper and starts setup, and a successful setup sets
 * mSetupDone, which requestProducts requires. The inventory callback fills productAllMap and the
 * two owned-purchase maps and sends products, unverified receipts and subscriptions to the
 * listener. purchase, restore and consume then work only from those cached maps. Inventory queries
 * are posted to m_handler, and results come back through the IabHelper listener fields.
 */
package com.brilano.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.brilano.payment.utils.IabHelper;
import com.brilano.payment.utils.IabResult;
import com.brilano.payment.utils.Inventory;
import com.brilano.payment.utils.Purchase;
import com.brilano.paymentsmall.ZenPaymentChannelBase;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentListener;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;
import com.brilano.paymentsmall.ZenPaymentSkuData;
import com.brilano.paymentsmall.utils.ReceiptRecords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements payments through Google Play API.
 */

public class ZenPaymentChannelGooglePlay extends ZenPaymentChannelBase {

    private static String KEY = "YOUR_KEY_HERE";
    public static String TAG = "ZenPaymentGooglePlay";
    /**
     * Set by init and used to create the helper, to launch the purchase flow and to show the retry
     * toast.
     */
    protected Activity m_activity;

    /**
     * Holds the config passed to init after it is cast to the Google Play subtype, and is returned
     * unchanged by getConfig.
     */
    protected ZenPaymentChannelConfigGooglePlay m_config;
    protected String m_strPublicKey;
    protected String m_strAndroidId;
    protected ZenPaymentListener m_listener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this channel, so
     * posted inventory queries run on that thread.
     */
    protected Handler m_handler = new Handler();
    protected ReceiptRecords m_receipts = null;

    /**
     * Created in onCreate and disposed and nulled in onDestroy, so every billing call here must
     * come between those two lifecycle calls.
     */
    protected IabHelper mHelper = null;
    /**
     * Passed as the request code to launchPurchaseFlow; onActivityResult does not look at it,
     * because results come through mPurchaseFinishedListener.
     */
    static final int RC_REQUEST = 999;

    /**
     * Becomes true only in the setup callback's success path. It gates product and receipt queries
     * and picks the retry path in tryPrepareBillingEnv.
     */
    protected boolean mSetupDone = false;
    /**
     * Set after the first successful inventory query and never reset here, so later
     * requestProducts calls return without querying or notifying the listener.
     */
    protected boolean mReceivedProducts = false;

    /**
     * Holds the ids from the last requestProducts call. requestProductsAgain and
     * getUnverifiedReceiptList reuse it, and an empty list blocks getUnverifiedReceiptList.
     */
    List<String> skuList = new ArrayList<String>();

    List<String> skuSubsList = new ArrayList<String>();

    /**
     * In-app purchases keyed by order id, not product id; consume and the consume callback use the
     * same key.
     */
    private Map<String, Purchase> skuPurchaseMap = new HashMap<String, Purchase>();
    /**
     * Subscriptions keyed by product sku, so a later purchase of the same sku replaces the earlier
     * entry.
     */
    private Map<String, Purchase> skuSubscriptionMap = new HashMap<String, Purchase>();

    /**
     * Details for each reported product, keyed by product id. Entries are added or overwritten but
     * never removed, and purchase reads the product type and details from here.
     */
    private Map<String,ProductDetails> productAllMap = new HashMap<String,ProductDetails>();

    /**
     * Maps a subscription product id to its group id, as filled by registerSubscriptionGroup.
     */
    private Map<String, String> skuSubscriptionGroups = new HashMap<>();

    /**
     * Constructor.
     *
     */
    public ZenPaymentChannelGooglePlay() {
        SetPaymentChannel(10000);
    }

    /**
     * Initialize the IAB plugin with config and Activity.
     *
     * @param config Configuration object for the plugin.
     * @param activity Activity to work on.
     */
    @Override
    public void init(ZenPaymentChannelConfig config, Activity activity, ZenPaymentListener listener) {
        ZenPaymentChannelConfigGooglePlay config2 = (ZenPaymentChannelConfigGooglePlay)config;
        m_config = config2;
        m_strPublicKey = config2.google_public_key;
        m_strAndroidId = config2.device_id;
        m_activity = activity;
        m_listener = listener;
        // Receipt store created for the activity under a fixed name; init must run before any
        // lifecycle call.
        m_receipts = new ReceiptRecords(activity, "googleplay_receipts");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Google Play IAP plugin onCreate");
        try {
            // Uses the activity and public key stored by init, so init must have run first.
            mHelper = new IabHelper(m_activity, m_strPublicKey);

            mHelper.enableDebugLogging(true);

            // Setup is asynchronous: mSetupDone stays false until this callback reports success.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result, boolean isHuaweiDevice) {
                    Log.d(TAG, "onIabSetupFinished: " + result);
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e(TAG, "Problem setting up in-app billing: " + result);
                        // On failure mSetupDone stays false, so later product queries are refused
                        // until tryPrepareBillingEnv retries the connection.
                        m_listener.onIabSetupFinished(false, result.getMessage(), isHuaweiDevice);
                        return;
                    }
                    mSetupDone = true;
                    // Hooray, IAB is fully set up.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    m_listener.onIabSetupFinished(true, "", isHuaweiDevice);
                }

            });
        }
        catch (Exception e)
        {
            // An exception while creating the helper or starting setup is only logged; the
            // listener is not told and mSetupDone stays false.
            Log.e(TAG, "Error in setup Google InApp Billing: " + e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onNewIntent(Intent intent) {}

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Dispose errors are swallowed so teardown always finishes, and the helper is nulled after
        // dispose.
        if (mHelper != null) { try{ mHelper.dispose(); } catch (Exception ignore) {} }
        mHelper = null;
    }

    @Override
    public void onStop() {}

    @Override
    public void onPause() {}

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request, reporting that this channel handled no activity result.
        return false;
    }

    // Query Product ID list
    @Override
    public void requestProducts(final String[] productIDs, final String[] productIDSubscriptions) {

        Log.d(TAG, "IAP >> RequestProducts");
        // Without finished setup the listener gets result code 1 and no products.
        if (!mSetupDone)
        {
            m_listener.onReceiveProducts(1, null, "google play payment is not yet setup done!");
            return;
        }

        // After one successful query, repeat calls end here with no callback, so a caller waiting
        // for a second onReceiveProducts gets nothing.
        if (mReceivedProducts)
        {
            return;
        }

        // An empty in-app id array is refused, but the subscription array is not checked here.
        if (productIDs == null || productIDs.length == 0) {
            m_listener.onReceiveProducts(1, null, "can't get product info");
            return;
        }

        // The query is posted to m_handler rather than run inline, so this method returns before
        // any result arrives.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    skuList.clear(); // Must clear
                    for (int i=0; i<productIDs.length; i++)
                    {
                        skuList.add(productIDs[i]);
                    }

                    skuSubsList.clear();
                    // productIDSubscriptions must be non-null; otherwise the loop throws, and the
                    // catch below only logs it.
                    for (int i = 0; i<productIDSubscriptions.length; i++)
                    {
                        skuSubsList.add(productIDSubscriptions[i]);
                    }

                    // The "requestProducts" tag separates this query from
                    // getUnverifiedReceiptList's query in the shared listener.
                    mHelper.queryInventoryAsync("requestProducts", true, skuList, skuSubsList, mRequestProductListener);

                } catch (Exception e)
                {
                    Log.e(TAG, "Error:" + e.getMessage());
                }
            }
        });

    }

    /**
     * Repeats the last query with the stored id lists, and is used by tryPrepareBillingEnv when
     * setup is done but no products have arrived yet.
     */
    public void requestProductsAgain()
    {
        Log.d(TAG, "IAP >> RequestProducts again");
        if (!mSetupDone)
        {
            m_listener.onReceiveProducts(1, null, "google play payment is not yet setup done!");
            return;
        }

        if (mReceivedProducts)
        {
            return;
        }

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    mHelper.queryInventoryAsync("requestProducts",true,skuList,skuSubsList,mRequestProductListener);
                } catch (Exception e)
                {
                    Log.e(TAG, "Error:" + e.getMessage());
                }
            }
        });

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mRequestProductListener = new IabHelper.QueryInventoryFinishedListener() {
        // Shared by requestProducts, requestProductsAgain and getUnverifiedReceiptList, so every
        // query refreshes the product details and the owned-purchase caches.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                Log.d(TAG,"mRequestProductFinished");
                // A failed result or a null inventory only sends error code 1 with the result
                // text; caches and mReceivedProducts stay unchanged.
                if (!result.isFailure() && inventory != null) {
                    Log.d(TAG, "mRequestProductFinished: mReceivedProducts = true");
                    mReceivedProducts = true;

                    List<ZenPaymentSkuData> skuDataList = new ArrayList<ZenPaymentSkuData>();

                    // on request product return sku Product info
                    Map<String,ProductDetails> products2 = inventory.getAllProductDetails();

                    for (Map.Entry<String, ProductDetails> entry : products2.entrySet()) {

                        ProductDetails singleProductDetail = entry.getValue();
                        Log.d(TAG, "onQueryInventoryFinished: sku:" + entry.getKey() + " map.length:" + products2.entrySet().size() + " productId:" + singleProductDetail.getProductId());

                        ProductDetails.OneTimePurchaseOfferDetails details_inapp = singleProductDetail.getOneTimePurchaseOfferDetails();
                        List<ProductDetails.SubscriptionOfferDetails > details_subs = singleProductDetail.getSubscriptionOfferDetails();


                        String price = null;
                        String oriPrice = "";
                        long priceValue = 0;
                        String priceCurrency = "";

                        // For subscriptions only the first offer and its first pricing phase are
                        // used, so both price strings show that phase's formatted price.
                        if ("subs".equals(singleProductDetail.getProductType()) && details_subs != null && details_subs.size() > 0) {
                            // Gives list of different subscription offerings like weekly, monthly, yearly etc
                            ProductDetails.SubscriptionOfferDetails details = details_subs.get(0);

                            if (details != null && details.getPricingPhases() != null) {
                                ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
                                if (pricingPhases != null && pricingPhases.getPricingPhaseList().get(0) != null) {
                                    ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(0);
                                    price = pricingPhase.getFormattedPrice();
                                    oriPrice = pricingPhase.getFormattedPrice();
                                    // Amounts are in micros, so a price of 1.99 arrives as 1990000
                                    // and goes into the sku data unconverted.
                                    priceValue = pricingPhase.getPriceAmountMicros();
                                    priceCurrency = pricingPhase.getPriceCurrencyCode();
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        else if ("inapp".equals(singleProductDetail.getProductType()) && details_inapp != null) {

                            price = details_inapp.getFormattedPrice();
                            oriPrice = details_inapp.getFormattedPrice();
                            priceValue = details_inapp.getPriceAmountMicros();
                            priceCurrency = details_inapp.getPriceCurrencyCode();
                        }
                        else
                        {
                            // A product whose type is neither "subs" nor "inapp", or whose details
                            // are missing, is skipped: it is not reported and not stored in
                            // productAllMap, so purchase cannot find it.
                            continue;
                        }

                        ZenPaymentSkuData skuData = new ZenPaymentSkuData(singleProductDetail.getProductId(),
                                singleProductDetail.getTitle(),
                                price,
                                oriPrice,
                                singleProductDetail.getDescription(),
                                priceValue);
                        skuData.setCurrencyCode(priceCurrency);

                        skuDataList.add(skuData);

                        productAllMap.put(singleProductDetail.getProductId(), singleProductDetail);
                    }

                    // Products go to the listener before the owned purchases are handled, so
                    // product data is already there when the receipt callbacks fire.
                    m_listener.onReceiveProducts(0, skuDataList, "");

                    List<Purchase> ownedPurchases = inventory.getAllPurchases();

                    List<ZenPaymentPurchaseData> purchases = new ArrayList<ZenPaymentPurchaseData>();
                    List<ZenPaymentPurchaseData> subscriptions = new ArrayList<ZenPaymentPurchaseData>();
                    // Both caches are cleared and rebuilt from this inventory, so purchases
                    // missing from it are dropped from restore and consume.
                    skuSubscriptionMap.clear();
                    skuPurchaseMap.clear();

                    for (Purchase purchase : ownedPurchases)
                    {
                        if (purchase.getItemType().equals("subs"))
                        {
                            subscriptions.add(CreatePurchase(purchase));
                            skuSubscriptionMap.put(purchase.getSku(), purchase);
                        }
                        else
                        {
                            purchases.add(CreatePurchase(purchase));
                            // Non-subscription purchases are keyed by order id, matching the key
                            // that consume expects.
                            skuPurchaseMap.put(purchase.getOrderId(), purchase);
                        }
                    }

                    // update unverifiedpurchase
                    m_listener.onGetUnverifiedReceiptList(purchases, "", inventory.getCustomParam());

                    // update subscriptions
                  if (!"requestUnverifiedReceipts".equals(inventory.getCustomParam())) {
                        m_listener.onGetSubscriptionList(subscriptions, "");
                    }

                    Log.d(TAG, "Query inventory finished, inventory has " + ownedPurchases.size() + " purchases");

                } else {
                    Log.e(TAG, result.toString());
                    // The error reaches the listener through onReceiveProducts, even when this
                    // query came from getUnverifiedReceiptList.
                    m_listener.onReceiveProducts(1, null, result.toString());
                }
            } catch (Exception e) {
                // An exception while building the lists is only logged, so the listener may have
                // received products but none of the purchase lists.
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    };

    @Override
    public void purchase(String productID) {
        // Buying needs product details first: the listener gets code 1 at once, and a setup or
        // query retry starts for the next attempt.
        if (!mReceivedProducts)
        {
            Log.e(TAG, "IAP >> Not received products");
            m_listener.onPurchaseFinished(1, CreatePurchase(null), "no available SKU");

            //check  billing client state
            tryPrepareBillingEnv();
            return;
        }

        Log.e(TAG, "Purchase: " + productID);
        try
        {
            String mSkuType = "";
            List<String> oldSkus = null;
            // An unknown id leaves mSkuType empty, so the group search is skipped and the helper
            // gets null details.
            ProductDetails productDetails = productAllMap.get(productID);
            if(productDetails != null)
            {
                mSkuType = productDetails.getProductType();
            }
            // search subscription group
            if (mSkuType.equals("subs"))
            {
                // Builds the other products of the same group as replacement candidates: if A, B
                // and C share group "g", buying B gives oldSkus [A, C].
                String groupId = skuSubscriptionGroups.get(productID);
                if (groupId != null)
                {
                    oldSkus = new ArrayList<>();
                    for (Map.Entry<String, String> entry : skuSubscriptionGroups.entrySet() ) {
                        if ( entry.getValue().equals(groupId) && !entry.getKey().equals(productID))
                        {
                            oldSkus.add(entry.getKey());
                        }
                    }
                }
            }
            if(oldSkus!=null){
                Log.e(TAG, "IAP >> Purchase subscription replace old : "+oldSkus.toString());
            }
            // The result arrives asynchronously in mPurchaseFinishedListener, and oldSkus stays
            // null for in-app products and ungrouped subscriptions.
            mHelper.launchPurchaseFlow(m_activity, productAllMap.get(productID), mSkuType, oldSkus, RC_REQUEST, mPurchaseFinishedListener, "simple_payload");
        }catch (Exception e)
        {
            // A failure to launch shows a short toast and reports code 1 with the exception
            // message.
            Toast.makeText(m_activity,"Please retry in a few seconds.",Toast.LENGTH_SHORT).show();
            m_listener.onPurchaseFinished(1, CreatePurchase(null), e.getMessage());
        }
    }

    /**
     * Retries in stages: without setup it reconnects the billing service, and with setup but no
     * products it queries again; otherwise it does nothing.
     */
    private void tryPrepareBillingEnv() {
        if (!mSetupDone)
        {
            mHelper.retryBillingServiceConnection();
        }
        else if (!mReceivedProducts)
        {
            // Retry querying the inventory
            requestProductsAgain();
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try{
                Log.i(TAG, "IAP >> onIabPurchaseFinished, isFailure: " + result.isFailure());

                // Failures map helper response -1005 to code 2, -1011 to code 3 and any other
                // response to code 1; success is code 0.
                if (result.isFailure())
                {
                    int code = 1;
                    if (result.getResponse() == -1005)
                    {
                        code = 2;
                    }
                    else if (result.getResponse() == -1011)
                    {
                        code = 3;
                    }

                    m_listener.onPurchaseFinished(code, CreatePurchase(purchase), result.getMessage());
                }
                else
                {
                    // The listener hears of success before the purchase is cached, so a consume
                    // call made inside that callback will not find it yet.
                    m_listener.onPurchaseFinished(0, CreatePurchase(purchase), result.getMessage());

                    if (purchase.getItemType().equals("subs"))
                    {
                        skuSubscriptionMap.put(purchase.getSku(), purchase);
                    }
                    else
                    {
                        skuPurchaseMap.put(purchase.getOrderId(), purchase);
                    }
                }
            }catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
                m_listener.onPurchaseFinished(1, CreatePurchase(null), e.getMessage());
            }
        }
    };


    @Override
    public void restore() {
        // Restore needs a finished product query and, when it has one, replays only the cached
        // purchases without asking Google Play again.
        if (!mReceivedProducts)
        {
            Log.e(TAG, "Not received products");
            m_listener.onRestoreFinish(1);
            return;
        }

        // restore subscription
        for (Map.Entry<String, Purchase> entry : skuSubscriptionMap.entrySet() ) {
            // Subscriptions are sent first, then in-app purchases, each through onRestore, and
            // onRestoreFinish(0) closes the sequence.
            m_listener.onRestore(CreatePurchase(entry.getValue()));
        }

        // restore nosubscription
        for (Map.Entry<String, Purchase> entry : skuPurchaseMap.entrySet() ) {
            m_listener.onRestore(CreatePurchase(entry.getValue()));
        }

        m_listener.onRestoreFinish(0);
    }

    @Override
    public void registerSubscriptionGroup(String groupId, String[] subsProductIDs) {
        // Each product maps to one group, so registering a product again moves it to the newer
        // group.
        for (String p: subsProductIDs)
        {
            skuSubscriptionGroups.put(p,groupId);
        }
    }

    @Override
    public void consume(String productID){

        try{
            Purchase consumePurchase = null;
            Log.d(TAG, "consume: " + productID);
            // The argument is used as a key of skuPurchaseMap, so it must be the order id the
            // purchase was stored under.
            if (skuPurchaseMap.containsKey(productID))
            {
                consumePurchase = skuPurchaseMap.get(productID);
            }

            if (consumePurchase != null)
            {
                // The outcome arrives in mConsumeFinishedListener; an unknown id is only logged
                // and the listener gets no onConsume call.
                mHelper.consumeAsync(consumePurchase,mConsumeFinishedListener);
            }
            else
            {
                Log.e(TAG, "consume error, can not find purchaseId:"+ productID);
            }

        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    try{
                        // Both outcomes send a JSON string built by hand with result, order id,
                        // sku and message, plus the matching code, 1 or 0.
                        if (!result.isSuccess()) {
                            // handle error
                            String consumeResult_fail = "{\"result\":" + 1 + ",\"purchaseId\":\"" + purchase.getOrderId() + "\",\"productId\":\"" + purchase.getSku() + "\",\"message\":\"" + result.getMessage() + "\"}";
                            m_listener.onConsume(1, consumeResult_fail);
                            return;
                        }
                        String consumeResult_success = "{\"result\":" + 0 + ",\"purchaseId\":\"" + purchase.getOrderId() + "\",\"productId\":\"" + purchase.getSku() + "\",\"message\":\"" + result.getMessage() + "\"}";
                        m_listener.onConsume(0, consumeResult_success);

                        // Only a successfully consumed "inapp" purchase leaves the cache, so
                        // restore no longer replays it.
                        if (purchase.getItemType().equals("inapp")) {
                            skuPurchaseMap.remove(purchase.getOrderId());
                        }
                    }catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                }
            };

    // for request unfinished purchases
    // it's similar to queryInventoryAsync, we use queryInventoryAsync to get them now
    @Override
    public void getUnverifiedReceiptList() {
        Log.d(TAG, "getUnverifiedReceiptList");

        // Errors here go through onReceiveProducts with a method-specific message, and a retry is
        // started only when setup is missing.
        if (!mSetupDone)
        {
            m_listener.onReceiveProducts(1, null, "getUnverifiedReceiptList: google play payment is not yet setup done!");
            tryPrepareBillingEnv();
            return;
        }

        // Needs ids from an earlier requestProducts call, because the query reuses the stored
        // lists.
        if (skuList == null || skuList.size() == 0) {
            m_listener.onReceiveProducts(1, null, "getUnverifiedReceiptList: can't get product info");
            return;
        }

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    // Unlike requestProducts, this runs even after products arrived, and the
                    // "requestUnverifiedReceipts" tag keeps the subscription list from being sent
                    // again.
                    mHelper.queryInventoryAsync("requestUnverifiedReceipts",true,skuList,skuSubsList,mRequestProductListener);
                } catch (Exception e) {
                    Log.e(TAG, "Error:" + e.getMessage());
                }
            }
        });

    }

    @Override
    public ZenPaymentChannelConfig getConfig() { return m_config; }

    @Override
    public String getPaymentChannelName()
    {
        return "GooglePlay";
    }

    /**
     * Wraps a helper purchase in the channel's data type; failure reports pass null when no
     * purchase exists.
     */
    private ZenPaymentPurchaseData CreatePurchase(Purchase rhs)
    {
        return new PurchaseDataGooglePlay(rhs);
    }

}
