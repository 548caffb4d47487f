package com.brilano.paymentsmall;

/**
 * One purchase as the channels report it: the store's purchase (order) id, the product id, the
 * signed receipt and its signature.
 */
public class ZenPaymentPurchaseData {
	protected String m_purchase_id;
	protected String m_product_id;
	protected String m_receipt;
	protected String m_signature;

	public String getPurchaseId(){
		return m_purchase_id;
	}

	public String getProductId(){
		return m_product_id;
	}

	public String getReceipt(){
		return m_receipt;
	}

	public String getSignature(){
		return m_signature;
	}
}
