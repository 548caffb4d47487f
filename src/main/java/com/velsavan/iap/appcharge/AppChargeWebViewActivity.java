/*
 * Hosts a payment page in a WebView and turns whatever outcome the page reports into a result
 * Intent for the launching activity. onCreate reads the URL, order id, host and pass-through data
 * from the launching Intent. initWebView then wires up a page-client callback, a chrome client
 * that opens popups in full-screen dialogs, and a JavaScript bridge. The client callbacks, the
 * bridge methods, the back key and onDestroy all end in handlePaymentResult, finishWithResult or
 * finishWithError. These share the isFinished flag, so only the first path to finish sets a
 * result. The result code is always RESULT_OK; success, failure or cancel is carried in the
 * extras.
 */
package com.velsavan.iap.appcharge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCharge Web 支付页面
 * <p>
 * 使用 WebView 加载支付页面，处理支付回调并通过 Intent 返回结果
 * </p>
 */
public class AppChargeWebViewActivity extends AppCompatActivity {

    private static final String TAG = "AppChargeWebViewActivity";

    // ========== Intent 参数 Key ==========
    /** 支付链接的Key */
    public static final String EXTRA_PAYMENT_URL = "payment_url";
    /** 订单ID的Key */
    public static final String EXTRA_ORDER_ID = "order_id";
    /** 主机地址的Key */
    public static final String EXTRA_HOST = "host";
    /** 透传的客户端扩展数据Key */
    public static final String EXTRA_CLIENT_EXT_DATA = "client_ext_data";
    
    // ========== Result 参数 Key ==========
    /** 返回结果中订单ID的Key */
    public static final String RESULT_ORDER_ID = "order_id";
    /** 返回结果中购买ID的Key */
    public static final String RESULT_PURCHASE_ID = "purchase_id";
    /** 返回结果中状态码的Key */
    public static final String RESULT_STATUS = "status";
    /** 返回结果中是否成功的Key */
    public static final String RESULT_IS_SUCCESS = "is_success";
    /** 返回结果中附加数据的Key */
    public static final String RESULT_EXTRA_DATA = "extra_data";
    /** 透传的客户端扩展数据Key */
    public static final String RESULT_CLIENT_EXT_DATA = "client_ext_data";

    // ========== UI 组件 ==========
    private WebView webView;

    // ========== 数据存储 ==========
    private AppChargePaymentResult paymentResult;
    /**
     * Copied unchanged into every result Intent, including the cancel and error results, so the
     * caller can match a result to its request.
     */
    private String clientExtData;
    /**
     * Passed to the AppChargeWebViewClient constructor in initWebView, so it must be read from the
     * Intent before initWebView runs.
     */
    private String host;
    /**
     * Kept only so onDestroy can drop the reference.
     */
    private AppChargeWebViewClient webViewClient;
    
    /** 标记 Activity 是否已结束（防止重复返回结果） */
    private boolean isFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appcharge_web_view_activity);
        Log.i(TAG, "onCreate");
        // 从 Intent 获取支付链接
        Intent intent = getIntent();
        // getStringExtra returns null when the key is absent, so each of these fields may be null.
        String paymentUrl = intent.getStringExtra(EXTRA_PAYMENT_URL);
        String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
        host = intent.getStringExtra(EXTRA_HOST);
        clientExtData = intent.getStringExtra(EXTRA_CLIENT_EXT_DATA);
        
        Log.i(TAG, " 接收到支付请求 - URL: " + paymentUrl + ", OrderId: " + orderId + ", Host: " + host + ", ExtData: " + clientExtData);
        
        // On a missing or empty URL the activity ends before initWebView, so webView stays null;
        // the null checks in the key, state and destroy handlers cover this case. finishWithError
        // also sets isFinished, so onDestroy does not add a second, cancel-style result.
        if (paymentUrl == null || paymentUrl.isEmpty()) {
            Log.e(TAG, " 支付 URL 为空，无法加载");
            finishWithError("支付 URL 为空");
            return;
        }
        
        // 初始化 WebView
        initWebView();
        
        // 加载支付页面
        webView.loadUrl(paymentUrl);
        Log.i(TAG, " 开始加载支付页面: " + paymentUrl);
    }
    
    /**
     * Configures the view, its two clients and the JavaScript bridge; it must run before loadUrl,
     * because the bridge and clients apply only to loads made after they are set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.appcharge_web_view);

        // 白色背景
        webView.setBackgroundColor(Color.WHITE);

        // 配置 WebView 设置
        WebSettings webSettings = webView.getSettings();
        
        // 启用必要的功能
        webSettings.setJavaScriptEnabled(true);  // 支付页面通常需要 JS
        // Together with the next setting, a script's window.open is routed to onCreateWindow below
        // instead of replacing the payment page.
        webSettings.setSupportMultipleWindows(true);  // 支持多窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  // JS 可自动打开窗口
        // A wide viewport plus overview mode makes the page render zoomed out to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);  // 使用宽视口
        webSettings.setLoadWithOverviewMode(true);  // 加载完整页面
        
        // 缓存设置
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 使用默认缓存策略
        
        // 存储设置
        webSettings.setDomStorageEnabled(true);  // 启用 DOM 存储
        webSettings.setDatabaseEnabled(true);  // 启用数据库存储
        
        // 缩放设置
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden by the following
        // line.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);  // 不显示缩放控件
        
        // User Agent 设置：在默认 UA 后追加标识
        String userAgent = webSettings.getUserAgentString();
        // The page can recognise this container from the " AppCharge/Android" suffix appended to
        // the stock user agent.
        webSettings.setUserAgentString(userAgent + " AppCharge/Android");
        
        // 启用第三方 Cookie
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        
        // 创建 WebViewClient
        webViewClient = new AppChargeWebViewClient(new AppChargeWebViewClient.PaymentCallback() {
            // Results found by the page client go through the same handler as the bridge, so the
            // one-result guard applies to both sources.
            @Override
            public void onPaymentResult(AppChargePaymentResult result) {
                Log.i(TAG, " 收到支付结果回调: " + result.toString());
                handlePaymentResult(result);
            }
            
            @Override
            public void onPageLoadError(int errorCode, String description, String failingUrl) {
                Log.e(TAG, " 页面加载失败回调 - 错误码: " + errorCode + ", 描述: " + description + ", URL: " + failingUrl);
                // Unlike a reported payment result, a load error ends the activity at once,
                // without the 500 ms delay, and reports a failed status.
                finishWithError("页面加载失败: " + description);
            }
        }, host);
        
        webView.setWebViewClient(webViewClient);
        
        // 设置 WebChromeClient（处理进度、弹窗等）
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, " 页面加载进度: " + newProgress + "%, URL: " + view.getUrl());
                super.onProgressChanged(view, newProgress);
            }
            
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // Returning true with a transport-filled message tells WebView a child window was
                // created; the popup gets its own WebView shown in a full-screen dialog.
                Log.i(TAG, " onCreateWindow: isDialog=" + isDialog + ", isUserGesture=" + isUserGesture);
                
                // 创建一个新的 WebView 来承载弹窗
                final WebView popupWebView = new WebView(view.getContext());
                // The popup has no JavaScript bridge, so pages inside it cannot call
                // AppChargeAndroid; only the main view can report results that way.
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setDomStorageEnabled(true);
                popupWebView.getSettings().setSupportMultipleWindows(true);

                // 创建 Dialog 以全屏显示 PopupWindow
                final android.app.Dialog dialog = new android.app.Dialog(view.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(popupWebView);
                dialog.show();

                // 设置 PopupWindow 的 WebChromeClient，监听关闭事件
                popupWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Fired when the popup's script closes its window; dismissing the dialog
                        // and destroying the view frees the popup.
                        Log.i(TAG, " 关闭 Popup Window");
                        dialog.dismiss();
                        if (window != null) {
                            window.destroy();
                        }
                    }
                });

                // 设置 PopupWindow 的 WebViewClient，跳转在弹窗内加载
                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps every navigation inside the popup instead of
                        // handing it to the main view or an outside app.
                        return false;
                    }
                });
                
                // 将新 WebView 传递给 resultMsg
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The new view must be attached to the transport before the message is sent,
                // because the receiver reads it from resultMsg.obj.
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                
                return true;
            }
        });
        
        // 添加 JavaScript 接口（用于接收 JS 回调）
        webView.addJavascriptInterface(new JavaScriptInterface(), "AppChargeAndroid");
        
        Log.i(TAG, " WebView 初始化完成");
    }
    
    /**
     * JavaScript 接口类
     * <p>
     * 供支付页面通过 {@code window.AppChargeAndroid} 调用原生方法
     * </p>
     */
    private class JavaScriptInterface {

        /**
         * 接收支付结果（JSON 格式）
         *
         * @param resultJson 支付结果 JSON 字符串
         */
        @JavascriptInterface
        public void onPaymentResult(String resultJson) {
            // Bridge methods are called on a WebView background thread; handlePaymentResult hands
            // the finishing work to the UI thread through webView.postDelayed.
            Log.i(TAG, " JavaScript 回调支付结果: " + resultJson);
            // Any exception while parsing or handling is only logged, so the page stays open and
            // no result is set for that call.
            try {
                // 解析 JSON 并转发到结果处理
                AppChargePaymentResult result = parseJsonResult(resultJson);
                handlePaymentResult(result);
            } catch (Exception e) {
                Log.e(TAG, " 解析 JavaScript 回调结果失败: " + e.getMessage());
            }
        }
        
        /**
         * 支付成功回调（简化版）
         *
         * @param orderId 订单ID
         */
        @JavascriptInterface
        public void onPaymentSuccess(String orderId) {
            Log.i(TAG, " JavaScript 回调支付成功，订单ID: " + orderId);
            AppChargePaymentResult result = new AppChargePaymentResult();
            result.orderId = orderId;
            result.status = AppChargePaymentResult.STATUS_SUCCESS; // 成功状态码为 1
            result.statusString = "success";
            handlePaymentResult(result);
        }

        /**
         * 支付失败回调
         *
         * @param orderId 订单ID
         * @param reason  失败原因
         */
        @JavascriptInterface
        public void onPaymentFailed(String orderId, String reason) {
            Log.i(TAG, " JavaScript 回调支付失败，订单ID: " + orderId + ", 原因: " + reason);
            AppChargePaymentResult result = new AppChargePaymentResult();
            result.orderId = orderId;
            result.status = AppChargePaymentResult.STATUS_FAILED; // 失败状态码为 0
            result.statusString = "failed";
            // The reason reaches the caller under RESULT_EXTRA_DATA.
            result.extraData = reason; // 使用 extraData 存储失败原因
            handlePaymentResult(result);
        }
        
        /**
         * 支付取消回调
         *
         * @param orderId 订单ID
         */
        @JavascriptInterface
        public void onPaymentCanceled(String orderId) {
            Log.i(TAG, " JavaScript 回调支付取消，订单ID: " + orderId);
            AppChargePaymentResult result = new AppChargePaymentResult();
            result.orderId = orderId;
            result.status = AppChargePaymentResult.STATUS_CANCELED; // 取消状态码为 -1
            result.statusString = "canceled";
            handlePaymentResult(result);
        }
    }
    
    /**
     * 解析 JSON 格式的支付结果
     * 
     * <p>使用简单的字符串解析</p>
     * 
     * @param json JSON 字符串
     * @return 支付结果对象
     */
    private AppChargePaymentResult parseJsonResult(String json) {
        // Only orderId and status are read; purchaseId and extraData keep their defaults, and a
        // null payload yields an empty result.
        AppChargePaymentResult result = new AppChargePaymentResult();
        
        if (json != null) {
            // The contains check is a loose pre-filter; extractJsonValue still requires the key in
            // quotes and returns null otherwise.
            if (json.contains("orderId")) {
                result.orderId = extractJsonValue(json, "orderId");
            }
            // For {"orderId":"A1","status":"success"} this passes the string "success" to
            // parseStatus; a value without quotes is not read as written.
            if (json.contains("status")) {
                String statusStr = extractJsonValue(json, "status");
                result.parseStatus(statusStr);
            }

        }
        
        return result;
    }
    
    /**
     * 从 JSON 字符串中提取值（取键后冒号之后第一对引号中的内容）
     *
     * @param json JSON 字符串
     * @param key  要提取的键
     * @return 值，如果未找到或解析失败则返回 null
     */
    private String extractJsonValue(String json, String key) {
        try {
            int keyIndex = json.indexOf("\"" + key + "\"");
            if (keyIndex == -1) {
                return null;
            }
            
            // For {"orderId":"A1"}, the key is found at index 1, the colon at 10 and the next
            // quote at 11, so the value starts at 12; the closing quote at 14 gives "A1".
            int startIndex = json.indexOf("\"", json.indexOf(":", keyIndex) + 1) + 1;
            
            // If no closing quote follows, indexOf returns -1 and substring throws, which the
            // catch below turns into null.
            return json.substring(startIndex, json.indexOf("\"", startIndex));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 处理支付结果
     *
     * @param result 支付结果
     */
    private void handlePaymentResult(AppChargePaymentResult result) {
        // 防止重复处理
        if (isFinished) {
            // isFinished is set only when a finish method runs, not here, so a second result
            // arriving within the 500 ms delay overwrites paymentResult and is the one returned.
            Log.w(TAG, " Activity 已经结束，忽略重复的支付结果");
            return;
        }
        
        this.paymentResult = result;
        Log.i(TAG, " 处理支付结果: " + result.toString());
        
        // 延迟一小段时间后返回结果
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult();
            }
        }, 500);
    }
    
    /**
     * 完成 Activity 并返回结果
     */
    private void finishWithResult() {
        if (isFinished) {
            return;
        }
        // The flag is set before the result is built, so any later call from the delayed runnable,
        // the back key or onDestroy returns at the guard.
        isFinished = true;
        
        Intent resultIntent = new Intent();
        // 始终透传客户端扩展数据
        resultIntent.putExtra(RESULT_CLIENT_EXT_DATA, clientExtData);
        
        // paymentResult is null only when no page or bridge result was received, that is, on the
        // back key or in onDestroy.
        if (paymentResult != null) {
            resultIntent.putExtra(RESULT_IS_SUCCESS, paymentResult.isSuccess());
            resultIntent.putExtra(RESULT_ORDER_ID, paymentResult.orderId);
            resultIntent.putExtra(RESULT_PURCHASE_ID, paymentResult.purchaseId);
            resultIntent.putExtra(RESULT_STATUS, paymentResult.status);
            resultIntent.putExtra(RESULT_EXTRA_DATA, paymentResult.extraData);
            Log.i(TAG, " 返回支付结果: success=" + paymentResult.isSuccess() 
                    + ", orderId=" + paymentResult.orderId 
                    + ", purchaseId=" + paymentResult.purchaseId 
                    + ", status=" + paymentResult.status);
        } else {
            // 用户未完成支付（按返回键或直接关闭页面）
            resultIntent.putExtra(RESULT_IS_SUCCESS, false);
            resultIntent.putExtra(RESULT_STATUS, AppChargePaymentResult.STATUS_CANCELED);
            Log.i(TAG, " 返回空支付结果（用户取消或未完成）");
        }
        
        // Cancel is also reported with RESULT_OK; the caller must read RESULT_IS_SUCCESS and
        // RESULT_STATUS rather than the result code.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * 错误情况下完成 Activity
     *
     * @param errorMessage 错误消息
     */
    private void finishWithError(String errorMessage) {
        // A no-op once any result has been set, so a load error after a payment result cannot
        // replace it.
        if (isFinished) {
            return;
        }
        isFinished = true;
        
        Log.e(TAG, " 支付失败: " + errorMessage);
        
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_CLIENT_EXT_DATA, clientExtData);
        resultIntent.putExtra(RESULT_IS_SUCCESS, false);
        // The error text is returned under RESULT_EXTRA_DATA, so the caller can tell it apart from
        // a page-reported failure only by that text.
        resultIntent.putExtra(RESULT_STATUS, AppChargePaymentResult.STATUS_FAILED);
        resultIntent.putExtra(RESULT_EXTRA_DATA, errorMessage);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the page history; only on the first page does it end the activity.
            if (webView != null && webView.canGoBack()) {
                // 获取当前页面的 URL
                String currentUrl = webView.getUrl();
                // WebView 可以后退，返回上一页
                webView.goBack();
                Log.i(TAG, " WebView 后退 - 当前 URL: " + currentUrl);
                return true;
            } else {
                // 无法后退，用户想要关闭支付页面，直接返回结果
                Log.i(TAG, " WebView 无法后退（已在第一页），用户按返回键，视为取消支付");
                // If a payment result arrived less than 500 ms earlier, it is returned here at
                // once instead of a cancel.
                finishWithResult();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存 WebView 状态
        if (webView != null) {
            // Saves the view's back and forward list into the bundle; isFinished and paymentResult
            // are not saved here.
            webView.saveState(outState);
        }
        Log.d(TAG, " SaveInstanceState");
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复 WebView 状态
        if (webView != null) {
            // Called after onStart, so this replaces the state left by onCreate's load of the
            // payment URL.
            webView.restoreState(savedInstanceState);
        }
        Log.d(TAG, " RestoreInstanceState");
    }
    
    // ========== 生命周期回调 ==========
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, " onDestroy");
        
        // 如果尚未返回过结果，此处兜底返回结果。
        // 返回键退出时 finishWithResult() 已在 onKeyDown 中调用，
        // 此时 isFinished=true，不会重复触发。
        if (!isFinished) {
            finishWithResult();
        }
        
        if (webView != null) {
            // 1. 清空内容
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            
            // 2. 清除历史记录和缓存
            webView.clearHistory();
            // The true argument also removes disk files; the WebView cache is shared by every
            // WebView in the app.
            webView.clearCache(true);
            
            // 3. 从父视图中移除
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                // The view is detached from its parent before destroy.
                parent.removeView(webView);
            }
            
            // 4. 移除所有子视图
            webView.removeAllViews();
            
            // 5. 调用 destroy() 释放 WebView 内部资源
            webView.destroy();
            // Cleared so the null checks in the other handlers skip the destroyed view.
            webView = null;
        }
        
        webViewClient = null;
        super.onDestroy();
    }
}
