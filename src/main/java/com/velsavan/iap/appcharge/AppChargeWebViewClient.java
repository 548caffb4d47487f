/*
 * Watches navigation in the payment WebView: a load whose host matches the callback host is
 * stopped and parsed into a result, other loads go ahead, and load errors are passed to the
 * callback. parseCallback is also used for the deep-link path.
 */
package com.velsavan.iap.appcharge;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * AppCharge 支付页面的 WebViewClient
 * <p>
 * 支付页面完成后跳转到回调地址（主机为 host），参数 orderId、purchaseId、status、extraData
 * 即支付结果；该跳转被拦截，不再加载。主页面加载失败时回调 onPageLoadError。
 * </p>
 */
public class AppChargeWebViewClient extends WebViewClient {

    private static final String TAG = "AppChargeWebViewClient";

    /**
     * 支付页面回调
     */
    public interface PaymentCallback {
        void onPaymentResult(AppChargePaymentResult result);

        void onPageLoadError(int errorCode, String description, String failingUrl);
    }

    private final PaymentCallback callback;
    private final String host;

    public AppChargeWebViewClient(PaymentCallback callback, String host) {
        this.callback = callback;
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Hosts are compared without case; with no host set, every url loads normally.
        if (host == null || !host.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        Log.i(TAG, "支付回调: " + url);
        callback.onPaymentResult(parseCallback(uri));
        // Returning true keeps the WebView from loading the callback page itself.
        return true;
    }

    /**
     * 回调地址的参数即支付结果（WebView 与 Custom Tab 的 Deep Link 回调共用）
     */
    static AppChargePaymentResult parseCallback(Uri uri) {
        AppChargePaymentResult result = new AppChargePaymentResult();
        result.orderId = uri.getQueryParameter("orderId");
        result.purchaseId = uri.getQueryParameter("purchaseId");
        // parseStatus handles the status text; query parameters that are absent leave the other
        // fields null.
        result.parseStatus(uri.getQueryParameter("status"));
        result.extraData = uri.getQueryParameter("extraData");
        // Keeps the full callback url, query included.
        result.callbackUrl = uri.toString();
        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "页面加载失败: " + errorCode + " " + description + " " + failingUrl);
        // This older overload receives the error code, description and failing url as separate
        // values.
        callback.onPageLoadError(errorCode, description, failingUrl);
    }
}
