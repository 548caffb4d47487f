/*
 * Keeps one shared list of payment channels, built by reflection from config objects, and passes
 * Activity lifecycle events and store requests on to them. Product queries and lifecycle events go
 * to every channel, while purchase, consume, restore, receipt and subscription-group requests go
 * only to the selected channel. As the listener of every channel, it turns each callback into a
 * JSON string and hands it to native code from a runnable queued on the GL thread.
 * createChannelsFromConfig should run first, because it sets the context that addChannelFromConfig
 * and the purchase error dialog use.
 */
package com.brilano.paymentsmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilano.appcharge.ZenAppCharge;
import com.brilano.thirdparty.R;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenPaymentChannelManager implements ZenPaymentListener{

	private static String TAG = "zenpaymentchannelmanager";

	/**
	 * Created lazily by getInstance and reset to null by onDestory.
	 */
	private static ZenPaymentChannelManager s_instance = null;

	private Activity m_context;
	/**
	 * Receives the single-channel requests; while it is null, those requests only log an error,
	 * and purchase also shows a dialog.
	 */
	private ZenPaymentChannel m_selected_channel = null;
	/**
	 * Only purchase checks this flag; the other requests ignore it.
	 */
	private Boolean m_enable = false;
	/**
	 * Registration order is dispatch order, which matters for onActivityResult because the first
	 * channel that claims a result stops the loop.
	 */
	private List<ZenPaymentChannel> m_channels = new ArrayList<ZenPaymentChannel>();

	private ZenPaymentChannelManager(){
	}

	/**
	 * Builds the instance on first use with no locking, so it should be called from one thread.
	 */
	public static ZenPaymentChannelManager getInstance(){
		if(ZenPaymentChannelManager.s_instance == null){
			ZenPaymentChannelManager.s_instance = new ZenPaymentChannelManager();
		}
		return ZenPaymentChannelManager.s_instance;
	}

	/**
	 * Each config's class is created with its no-arg constructor, given this manager as listener,
	 * then registered; if init throws, that channel is not registered and the loop moves on. A
	 * selected flag beats a default flag, and later flags of the same kind replace earlier ones:
	 * for configs A(default), B(selected), C(default) B is chosen, and for A(default), C(default)
	 * alone C is chosen.
	 */
	public void createChannelsFromConfig(ZenPaymentChannelManagerConfig config){
		this.m_context = config.context;

		ZenPaymentChannel default_channel = null;

		ZenPaymentChannel channel = null;
		for(ZenPaymentChannelConfig channel_config : config.channel_configs){
			try {
				channel = (ZenPaymentChannel) Class.forName(channel_config.channel_class_name).newInstance();
				channel.init(channel_config, this.m_context, this);

				this.registerNewPaymentChannel(channel);

				if(channel_config.selected){
					this.m_selected_channel = channel;
				} else if(channel_config.is_default){
					default_channel = channel;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(this.m_selected_channel == null){
			this.m_selected_channel = default_channel;
		}

		this.setEnable(config.enable);
	}

	/**
	 * Unlike the bulk path, a default flag here is used only when nothing is selected yet, while a
	 * selected flag always replaces the current choice; it uses the context saved by
	 * createChannelsFromConfig.
	 */
	public void addChannelFromConfig(ZenPaymentChannelConfig config){
		ZenPaymentChannel channel = null;
		try {
			channel = (ZenPaymentChannel) Class.forName(config.channel_class_name).newInstance();
			channel.init(config, this.m_context, this);

			this.registerNewPaymentChannel(channel);

			if(config.selected){
				this.m_selected_channel = channel;
			} else if(config.is_default && this.m_selected_channel==null){
				this.m_selected_channel = channel;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registerNewPaymentChannel(ZenPaymentChannel channel){
		this.m_channels.add(channel);
	}

	public boolean CanPurchase(){
		return this.m_enable;
	}

	public void setEnable(Boolean value){
		this.m_enable = value;
	}

	public void onCreate(Bundle savedInstanceState){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onCreate(savedInstanceState);
		}
	}

	public void onStart(){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onStart();
		}
	}

	public void onStop(){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onStop();
		}
	}

	public void onPause(){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onPause();
		}
	}

	public void onResume(){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onResume();
		}
	}

	/**
	 * Returns true as soon as one channel handles the result, so later channels never see it;
	 * returns false when none does.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent){
		for(ZenPaymentChannel channel : this.m_channels){
			if(channel.onActivityResult(requestCode, resultCode, intent)){
				return true;
			}
		}
		return false;
	}

	public void onNewIntent(Intent intent){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onNewIntent(intent);
		}
	}

	/**
	 * After the channels are told, the singleton is dropped, so the next getInstance returns a
	 * fresh manager with no channels, which must be built again from config.
	 */
	public void onDestory(){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.onDestroy();
		}
		ZenPaymentChannelManager.s_instance = null;
	}

	/**
	 * Every channel is asked, so onReceiveProducts may fire once for each channel.
	 */
	public void requestProducts(String[] productIds, String[] subscriptionIds){
		for(ZenPaymentChannel channel : this.m_channels){
			channel.requestProducts(productIds, subscriptionIds);
		}
	}

	/**
	 * Checks run in order: disabled reports result 1 at once, a selected channel gets the request
	 * and reports later through the listener, and otherwise an error dialog is shown and result 2
	 * is reported.
	 */
	public void purchase(String productId){

		if(this.CanPurchase() == false){
			this.onPurchaseFinished(1, null, "payment is not enabled");
			return;
		}

		if (this.m_selected_channel != null) {
			this.m_selected_channel.purchase(productId);
			Log.i(TAG, "Buy using " + this.m_selected_channel.getPaymentChannelName());
			return;
		}

		Log.e(TAG, "Cannot find suitable payment channel");
		// The finally block makes sure result 2 reaches native code even when building or showing
		// the dialog throws, for example when no context was set and getString fails.
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context);

			String iap_debug_info = this.m_context.getString(R.string.error_iap);
			iap_debug_info = "zenpayment: no payment channel\n";

			builder.setMessage(iap_debug_info);
			builder.setTitle(this.m_context.getString(R.string.error_title));
			builder.setPositiveButton(this.m_context.getString(R.string.error_button), null);
			builder.setCancelable(true);
			builder.create().show();
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			this.onPurchaseFinished(2, null, "no payment channel");
		}
	}

	/**
	 * The receipts come back through onGetUnverifiedReceiptList; when no channel is selected
	 * nothing is reported to native code.
	 */
	public void getUnverifiedReceiptList(){
		if (this.m_selected_channel != null) {
			this.m_selected_channel.getUnverifiedReceiptList();
			Log.i(TAG, "getUnverifiedReceiptList using " + this.m_selected_channel.getPaymentChannelName());
			return;
		}
		Log.e(TAG, "Cannot find suitable payment channel");
	}

	public void consume(String purchaseId){
		if (this.m_selected_channel != null) {
			this.m_selected_channel.consume(purchaseId);
			Log.i(TAG, "consume using " + this.m_selected_channel.getPaymentChannelName());
			return;
		}

		Log.e(TAG, "Cannot find suitable payment channel");
	}

	public void restore(){
		if (this.m_selected_channel != null) {
			this.m_selected_channel.restore();
			Log.i(TAG, "restore purchase");
			return;
		}

		Log.e(TAG, "Cannot find suitable payment channel");
	}

	public void registerSubscriptionGroup(String subscription_group_name, String[] skuIds){
		if (this.m_selected_channel != null) {
			this.m_selected_channel.registerSubscriptionGroup(subscription_group_name, skuIds);
			Log.i(TAG, "register subscription group using " + this.m_selected_channel.getPaymentChannelName());
			return;
		}

		Log.e(TAG, "Cannot find suitable payment channel");
	}

	@Override
	public void onIabSetupFinished(boolean success, String errorMsg, boolean isRetry) {
		// Copies the parameters into final locals so the runnable can capture them.
		final boolean wasSuccessful = success;
		final boolean willRetry = isRetry;
		final String errorInfo = errorMsg;
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {
				Log.d(TAG, "onIabSetupFinished result=" + wasSuccessful + ", isRetry=#{isRetry}");
				ZenPaymentChannelManager.NativeOnIabSetupFinished(wasSuccessful, errorInfo, willRetry);
			}
		});
	}

	/**
	 * Any nonzero result is a failure, sent with its own code and a JSON object holding productId,
	 * errorCode -1 and errorMsg. Purchase while disabled, for example, sends result 1 with
	 * {"productId":"","errorCode":-1,"errorMsg":"payment is not enabled"}. Result 0 reads every
	 * field of purchaseInfo, so success needs a non-null purchaseInfo. A JSONException falls back
	 * to result 1 with the plain text "internal error", not JSON.
	 */
	@Override
	public void onPurchaseFinished(final int result, final ZenPaymentPurchaseData purchaseInfo, final String errorMsg) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {

				if(result != 0){
					JSONObject jsonObj = new JSONObject();
					try {
						// purchaseInfo is null when the purchase failed before reaching a channel
						jsonObj.put("productId", purchaseInfo != null ? purchaseInfo.getProductId() : "");
						jsonObj.put("errorCode", -1);
						jsonObj.put("errorMsg", errorMsg);

						JSONObject arrayObj = jsonObj;

						ZenPaymentChannelManager.NativeDidCompletedTransaction(result, arrayObj.toString());
						return;
					} catch (JSONException e) {
						ZenPaymentChannelManager.NativeDidCompletedTransaction(1, "internal error");
						return;
					}
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("purchaseId", purchaseInfo.getPurchaseId());
					jsonObj.put("productId", purchaseInfo.getProductId());
					jsonObj.put("receipt", purchaseInfo.getReceipt());
					jsonObj.put("signature", purchaseInfo.getSignature());

					JSONObject arrayObj = jsonObj;

					ZenPaymentChannelManager.NativeDidCompletedTransaction(result, arrayObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					ZenPaymentChannelManager.NativeDidCompletedTransaction(1, "internal error");
				}

			}
		});
	}

	/**
	 * On failure, native code gets a one-element array whose productId holds the error message (or
	 * "unknown" when it is null or empty) and whose price is "error". On success, each SKU becomes
	 * one object; if a JSONException occurs there, nothing is sent.
	 */
	@Override
	public void onReceiveProducts(final int result, final List<ZenPaymentSkuData> products, final String errorMsg) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {

				if(result != 0){
					JSONArray array = new JSONArray();
					try {
						JSONObject jsonObj = new JSONObject();
						if(errorMsg != null && !"".equals(errorMsg)){
							jsonObj.put("productId", errorMsg);
						} else {
							jsonObj.put("productId", "unknown");
						}
						jsonObj.put("price", "error");
						array.put(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ZenPaymentChannelManager.NativeOnGetProductList(array.toString());
					return;
				}

				try {
					JSONArray array = new JSONArray();
					for(ZenPaymentSkuData data : products){
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("productId", data.getProductId());
						jsonObj.put("title", data.getTitle());
						jsonObj.put("description", data.getDescription());
						jsonObj.put("price", data.getPrice());
						jsonObj.put("introductoryPrice", data.getIntroductoryPrice());
						jsonObj.put("priceAmountMicros", data.getPriceAmountMicros());
						jsonObj.put("currencyCode", data.getCurrencyCode());
						array.put(jsonObj);
					}
					ZenPaymentChannelManager.NativeOnGetProductList(array.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onGetUnverifiedReceiptList(final List<ZenPaymentPurchaseData> purchaseInfos, final String extra, final String source) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {
				// purchase list is not empty
				if(purchaseInfos != null && purchaseInfos.size() > 0){
					try {
						JSONArray array = new JSONArray();
						for(ZenPaymentPurchaseData data : purchaseInfos){
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("purchaseId", data.getPurchaseId());
							jsonObj.put("productId", data.getProductId());
							jsonObj.put("receipt", data.getReceipt());
							jsonObj.put("signature", data.getSignature());
							array.put(jsonObj);
						}
						ZenPaymentChannelManager.NativeOnGetUnverifiedReceiptList(array.toString(), source);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onConsume(final int result, final String jsonInfo) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {
				ZenPaymentChannelManager.NativeOnConsumeTransaction(result, jsonInfo);
			}
		});
	}

	@Override
	public void onRestore(final ZenPaymentPurchaseData purchaseInfo) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("purchaseId", purchaseInfo.getPurchaseId());
					jsonObj.put("productId", purchaseInfo.getProductId());
					jsonObj.put("receipt", purchaseInfo.getReceipt());
					jsonObj.put("signature", purchaseInfo.getSignature());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ZenPaymentChannelManager.NativeOnRestore(jsonObj.toString());
			}
		});
	}

	@Override
	public void onRestoreFinish(final int result) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {
				ZenPaymentChannelManager.NativeOnRestoreFinish(result);
			}
		});
	}

	@Override
	public void onGetSubscriptionList(final List<ZenPaymentPurchaseData> purchaseInfos, final String extra){
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {

				JSONArray array = new JSONArray();
				try {
					for(ZenPaymentPurchaseData data : purchaseInfos){
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("purchaseId", data.getPurchaseId());
						jsonObj.put("productId", data.getProductId());
						jsonObj.put("receipt", data.getReceipt());
						jsonObj.put("signature", data.getSignature());

						array.put(jsonObj);
					}

					ZenPaymentChannelManager.NativeOnGetSubscriptionList(array.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Starts the payment view on the UI thread, while every callback into native code in this
	 * class is queued on the GL thread.
	 */
	public void showAppChargePaymentView(final String url, final String sessionId, final String urlCallback){
		TortaNix.AsyncRunOnUiThread(new Runnable() {
			public void run() {
				ZenAppCharge.getInstance().startPayment(url, sessionId, urlCallback);
			}
		});
	}

	public void onAppChargePaymentResult(final String result){
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			public void run() {
				ZenPaymentChannelManager.NativeOnAppChargeCallback(result);
			}
		});
	}

	/**
	 * Implemented by the loaded native library; in this class each one is called only from a
	 * runnable queued with AsyncRunOnGLThread.
	 */
	protected static native void NativeDidCompletedTransaction(int result, String jsonInfo);
	protected static native void NativeOnConsumeTransaction(int result, String jsonInfo);
	protected static native void NativeOnIabSetupFinished(boolean success, String errorMsg, boolean isRetry);
	protected static native void NativeOnGetProductList(String jsonInfo);
	protected static native void NativeOnRestore(String jsonInfo);
	protected static native void NativeOnRestoreFinish(int result);
	protected static native void NativeOnGetUnverifiedReceiptList(String jsonInfo, String source);
	protected static native void NativeOnAppChargeCallback(String jsonInfo);
	protected static native void NativeOnGetSubscriptionList(String jsonInfo);
}
