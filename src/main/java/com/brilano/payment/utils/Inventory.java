/*
 * Two maps keyed by product id, filled in arrival order by IabHelper's query steps; a later entry
 * with the same id replaces the earlier one.
 */
package com.brilano.payment.utils;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one IabHelper.queryInventoryAsync found: the product details and the owned purchases whose
 * signature checked out, with the caller's custom parameter.
 */
public class Inventory {
    Map<String, ProductDetails> mProductDetailsMap = new LinkedHashMap<String, ProductDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
    String mCustomParam;

    Inventory(String customParam) {
        mCustomParam = customParam;
    }

    public Map<String, ProductDetails> getAllProductDetails() { return mProductDetailsMap; }

    /**
     * A new list each call, while getAllProductDetails hands out the live map.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    public String getCustomParam() { return mCustomParam; }

    void addProductDetails(ProductDetails d) { mProductDetailsMap.put(d.getProductId(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }

    /**
     * Null when no verified purchase of that sku was found.
     */
    Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
