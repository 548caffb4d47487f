package com.brilano.payment;

import com.brilano.payment.utils.Purchase;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;

/**
 * A Google Play purchase as the payment manager reports it: the order id is the purchase id, the
 * purchase JSON is the receipt. A null purchase gives empty data.
 */
public class PurchaseDataGooglePlay extends ZenPaymentPurchaseData {

    public PurchaseDataGooglePlay(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        m_purchase_id = purchase.getOrderId();
        m_product_id = purchase.getSku();
        m_receipt = purchase.getOriginalJson();
        m_signature = purchase.getSignature();
    }
}
