/*
 * Callbacks a channel makes to report setup, products, purchases, consumes, restores and receipt
 * lists back to its owner.
 */
package com.brilano.paymentsmall;

import java.util.List;

/**
 * Results of a payment channel. Result 0 means success.
 */
public interface ZenPaymentListener {
	/**
	 * isRetry tells a reconnect result apart from the first setup.
	 */
	void onIabSetupFinished(boolean success, String errorMsg, boolean isRetry);
	void onPurchaseFinished(int result, ZenPaymentPurchaseData purchaseInfo, String errorMsg);
	void onReceiveProducts(int result, List<ZenPaymentSkuData> products, String errorMsg);
	void onGetUnverifiedReceiptList(List<ZenPaymentPurchaseData> purchaseInfos, String extra, String source);
	void onConsume(int result, String jsonInfo);
	void onRestore(ZenPaymentPurchaseData purchaseInfo);
	void onRestoreFinish(int result);
	void onGetSubscriptionList(List<ZenPaymentPurchaseData> purchaseInfos, String extra);
}
