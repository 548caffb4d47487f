package com.brilano.paymentsmall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A payment channel that ZenPaymentChannelManager loads by class name, forwards the activity
 * lifecycle to, and routes purchase calls through. Results go back through the ZenPaymentListener
 * given to init.
 */
public interface ZenPaymentChannel {

	void init(ZenPaymentChannelConfig config, Activity activity, ZenPaymentListener listener);

	void onCreate(Bundle savedInstanceState);
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	boolean onActivityResult(int requestCode, int resultCode, Intent intent);
	void onNewIntent(Intent intent);
	void onDestroy();

	void requestProducts(String[] productIds, String[] subscriptionIds);
	void purchase(String productId);
	void getUnverifiedReceiptList();
	void consume(String purchaseId);
	void restore();
	void registerSubscriptionGroup(String subscription_group_name, String[] skuIds);

	ZenPaymentChannelConfig getConfig();
	String getPaymentChannelName();
}
