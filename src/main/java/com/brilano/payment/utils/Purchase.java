/*
 * Reads the order id, product id and purchase token out of the JSON once, in the constructor, and
 * keeps the raw JSON and signature for verification and receipts.
 */
package com.brilano.payment.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from the purchase JSON that Google Play signs.
 */
public class Purchase {
    String mItemType;  // BillingClient.ProductType.INAPP or SUBS
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException for the caller to handle; a missing field becomes an
        // empty string through optString, not null.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
