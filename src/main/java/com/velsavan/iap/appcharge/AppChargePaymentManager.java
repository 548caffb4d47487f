/*
 * Launches a payment page and turns what it reports into one listener call. startPayment stores
 * the order id and callback url in fields that later results fall back on, then picks an embedded
 * WebView activity for http or https callbacks, or the Custom Tab proxy for any other scheme. The
 * host app forwards its onActivityResult and onNewIntent calls here, and report maps each result
 * to success, cancel, page error or failure, checked in that order. The proxy activity registers
 * itself so that a deep-link callback can mark it.
 */
package com.velsavan.iap.appcharge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * AppCharge 支付管理器（单例）
 * <p>
 * startPayment 打开支付页面：回调地址为 http(s) 时用 AppChargeWebViewActivity（拦截跳转到回调主机的
 * 结果），回调地址为应用的 Deep Link 时用 Custom Tab（AppChargeCCTProxyActivity）。
 * 支付页面的结果经 onActivityResult（WebView）或 onNewIntent（Custom Tab 的 Deep Link 回调）交给
 * AppChargePaymentListener。
 * </p>
 */
public class AppChargePaymentManager {

    private static final String TAG = "AppChargePaymentManager";

    /** 打开 AppChargeWebViewActivity 的 requestCode */
    private static final int REQUEST_CODE_PAYMENT = 7301;
    // 错误码：上报为 "-错误码"，与失败（-1）和取消（-102）区分
    /** 错误码：支付页面加载失败 */
    private static final int ERROR_PAGE_LOAD_FAILED = 101;
    /** 错误码：无法打开支付页面 */
    private static final int ERROR_LAUNCH_FAILED = 100;

    private static AppChargePaymentManager instance;

    private AppChargePaymentListener paymentListener;
    private AppChargeCCTProxyActivity cctProxyActivity;
    /** 最近一次 startPayment 的订单ID与回调地址 */
    private String orderId;
    private String callbackUrl;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized AppChargePaymentManager getInstance() {
        if (instance == null) {
            instance = new AppChargePaymentManager();
        }
        return instance;
    }

    private AppChargePaymentManager() {
    }

    public void setPaymentListener(AppChargePaymentListener listener) {
        this.paymentListener = listener;
    }

    /**
     * 开始支付
     *
     * @param activity    发起支付的 Activity（接收 onActivityResult）
     * @param paymentUrl  支付页面地址
     * @param orderId     订单ID
     * @param callbackUrl 支付完成后页面跳转的回调地址
     */
    public void startPayment(Activity activity, String paymentUrl, String orderId, String callbackUrl) {
        // Stored before launching so newResult and onNewIntent can use them; a new startPayment
        // replaces the previous order.
        this.orderId = orderId;
        this.callbackUrl = callbackUrl;
        Log.i(TAG, "开始支付 - URL: " + paymentUrl + ", OrderId: " + orderId + ", Callback: " + callbackUrl);
        try {
            // A null callback is parsed as an empty string, whose scheme is null, so it falls
            // through to the WebView branch.
            Uri callback = Uri.parse(callbackUrl == null ? "" : callbackUrl);
            String scheme = callback.getScheme();
            // The scheme is compared without case, so HTTPS also takes the WebView branch; any
            // other non-null scheme opens the Custom Tab proxy.
            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                Intent intent = new Intent(activity, AppChargeCCTProxyActivity.class);
                intent.putExtra(AppChargeCCTProxyActivity.EXTRA_URL, paymentUrl);
                // Started without a request code, so this path never reaches onActivityResult; its
                // result arrives through onNewIntent instead.
                activity.startActivity(intent);
                return;
            }
            Intent intent = new Intent(activity, AppChargeWebViewActivity.class);
            intent.putExtra(AppChargeWebViewActivity.EXTRA_PAYMENT_URL, paymentUrl);
            intent.putExtra(AppChargeWebViewActivity.EXTRA_ORDER_ID, orderId);
            // The callback host is what the WebView client intercepts; the full callback url is
            // also passed along as client ext data.
            intent.putExtra(AppChargeWebViewActivity.EXTRA_HOST, callback.getHost());
            intent.putExtra(AppChargeWebViewActivity.EXTRA_CLIENT_EXT_DATA, callbackUrl);
            activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
        } catch (Exception e) {
            // Any launch failure, such as no activity matching the intent, is reported as error
            // 100 with a result carrying the stored order.
            Log.e(TAG, "无法打开支付页面: " + e);
            if (paymentListener != null) {
                paymentListener.onPaymentError(ERROR_LAUNCH_FAILED, "无法打开支付页面: " + e.getMessage(), newResult());
            }
        }
    }

    /**
     * 处理 AppChargeWebViewActivity 返回的结果
     *
     * @return requestCode 属于支付页面时返回 true
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host app; false tells it to handle them itself.
        if (requestCode != REQUEST_CODE_PAYMENT) {
            return false;
        }
        // Seeded with the stored order id and callback url, so both survive when the page returns
        // none.
        AppChargePaymentResult result = newResult();
        if (data != null) {
            // Only a non-null returned order id replaces the stored one; the other fields are
            // taken as returned, even when null.
            if (data.getStringExtra(AppChargeWebViewActivity.RESULT_ORDER_ID) != null) {
                result.orderId = data.getStringExtra(AppChargeWebViewActivity.RESULT_ORDER_ID);
            }
            result.purchaseId = data.getStringExtra(AppChargeWebViewActivity.RESULT_PURCHASE_ID);
            // A missing status counts as a cancel.
            result.status = data.getIntExtra(AppChargeWebViewActivity.RESULT_STATUS, AppChargePaymentResult.STATUS_CANCELED);
            result.extraData = data.getStringExtra(AppChargeWebViewActivity.RESULT_EXTRA_DATA);
            result.clientExtData = data.getStringExtra(AppChargeWebViewActivity.RESULT_CLIENT_EXT_DATA);
        } else {
            // 页面没有返回数据（例如被系统关闭），视为取消
            result.status = AppChargePaymentResult.STATUS_CANCELED;
        }
        Log.i(TAG, "支付页面返回: resultCode=" + resultCode + ", " + result);
        // 页面没有给出订单结果（finishWithError）：页面加载失败或支付 URL 为空
        report(result, data != null && !data.hasExtra(AppChargeWebViewActivity.RESULT_ORDER_ID));
        return true;
    }

    /**
     * 处理 Custom Tab 支付页面跳转到的 Deep Link 回调（游戏 Activity 的 onNewIntent）；
     * 其他 Intent 不处理
     */
    public void onNewIntent(Intent intent) {
        // Scheme and host must both match the stored callback, ignoring case; any other intent,
        // and any call before startPayment, is ignored.
        Uri data = intent == null ? null : intent.getData();
        Uri callback = Uri.parse(callbackUrl == null ? "" : callbackUrl);
        if (data == null || !String.valueOf(data.getScheme()).equalsIgnoreCase(callback.getScheme())
                || !String.valueOf(data.getHost()).equalsIgnoreCase(callback.getHost())) {
            return;
        }
        // Built only from the deep link's query, with no fallback to the stored order id.
        AppChargePaymentResult result = AppChargeWebViewClient.parseCallback(data);
        Log.i(TAG, "收到 Deep Link 回调: " + result);
        if (cctProxyActivity != null) {
            cctProxyActivity.markCallbackReceived();
        }
        // A deep link is never treated as a page failure, so a status that is neither success nor
        // cancel goes to onPaymentResult(false).
        report(result, false);
    }

    private void report(AppChargePaymentResult result, boolean pageFailed) {
        // Without a listener the result is dropped, not queued.
        if (paymentListener == null) {
            Log.w(TAG, "没有支付监听器，忽略结果");
            return;
        }
        // Success and cancel come from the status and are checked before pageFailed, so a failed
        // page that reports canceled still counts as a cancel.
        if (result.isSuccess()) {
            paymentListener.onPaymentResult(true, result, "success");
        } else if (result.isCanceled()) {
            paymentListener.onPaymentCanceled(result.orderId);
        } else if (pageFailed) {
            // extraData is passed on as the message and may be null.
            paymentListener.onPaymentError(ERROR_PAGE_LOAD_FAILED, result.extraData, result);
        } else {
            paymentListener.onPaymentResult(false, result, result.extraData);
        }
    }

    // ========== Custom Tab 占位 Activity ==========

    void setCCTProxyActivity(AppChargeCCTProxyActivity activity) {
        // Remembers the open proxy so that onNewIntent can mark it when the callback arrives.
        this.cctProxyActivity = activity;
    }

    void removeCCTProxyActivity(AppChargeCCTProxyActivity activity) {
        // Clears only when the same instance asks, so an older proxy finishing after a newer one
        // registered cannot unset the newer one.
        if (this.cctProxyActivity == activity) {
            this.cctProxyActivity = null;
        }
    }

    /**
     * Custom Tab 关闭且未收到回调：用户取消
     */
    void notifyCCTCanceled() {
        Log.i(TAG, "Custom Tab 支付被取消, OrderId: " + orderId);
        if (paymentListener != null) {
            // Reports the order id from the last startPayment.
            paymentListener.onPaymentCanceled(orderId);
        }
    }

    private AppChargePaymentResult newResult() {
        // A fresh result for launch errors and activity results, seeded from the last
        // startPayment.
        AppChargePaymentResult result = new AppChargePaymentResult();
        result.orderId = orderId;
        result.callbackUrl = callbackUrl;
        return result;
    }
}
