package net.brilano;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;

import com.tortanix.connect.CocosWrapper;
import com.brilano.tortanix.TortaNix;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {
    private static final String TAG = "WebViewManager";
    /**
     * Created lazily by getInstance and kept for the process, so views, flags and pageHost persist
     * between loads.
     */
    private static WebViewManager instance;

    // 内部类定义 - 拦截返回键的布局
    private class InterceptBackKeyLayout extends FrameLayout {
        /**
         * Root container of the overlay; overriding dispatchKeyEvent lets it catch the back key
         * while focus is inside it, which is the handling used below API 36.
         */
        public InterceptBackKeyLayout(Context context) {
            super(context);
        }

        /**
         * Below API 36 the back key is consumed on both down and up but acts only on up, so one
         * press either steps back once in the WebView history or closes the overlay when there is
         * no history. From 36 the event passes on untouched and is left to the
         * OnBackPressedCallback.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // 拦截返回键事件
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // SDK 36+ 使用 OnBackPressedCallback 处理，忽略按键事件
                if (Build.VERSION.SDK_INT >= 36) {
                    return super.dispatchKeyEvent(event);
                }
                // SDK 36 以下使用传统方式处理
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    try {
                        // 如果WebView能返回，则让WebView返回
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // 否则关闭WebView
                            closeButtonTapped();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理返回键异常: " + e.getMessage());
                        // 异常时回退到关闭WebView
                        closeButtonTapped();
                    }
                }
                // 消费这个事件，不让它传递给其他处理器
                return true;
            }
            // 非返回键事件正常处理
            return super.dispatchKeyEvent(event);
        }
    }

    // WebView相关变量
    private WebView webView;
    /**
     * Attached to the activity's android.R.id.content view; its translationX drives both slide
     * animations.
     */
    private InterceptBackKeyLayout containerLayout;
    private LinearLayout navigationBar;
    private ProgressBar loadingSpinner;
    private Activity activity;
    /**
     * True only during the closing slide; while it is set, loadRequestWithUrl and
     * closeButtonTapped both return early.
     */
    private boolean isAnimating = false;
    /**
     * Set when an overlay is loaded and cleared by closeWebView; closeButtonTapped does nothing
     * while it is false, so repeated close requests after teardown are ignored.
     */
    private boolean isShowing = false;
    /**
     * Read once in setupWebView and used as the off-screen x offset for the slides.
     */
    private int screenWidth;
    private int screenHeight;
    // 加载页面的站点，只有它的链接留在WebView中
    private String pageHost;

    // SDK 36+ 返回键回调
    private OnBackPressedCallback backCallback;

    private WebViewManager() {
        // 私有构造函数
    }

    public static synchronized WebViewManager getInstance() {
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    /**
     * 注册返回键拦截 - SDK 36+ 使用 OnBackPressedCallback
     */
    private void registerBackCallback(Activity activity) {
        // Does nothing below API 36 or when the activity has no back-press dispatcher, leaving
        // back handling to InterceptBackKeyLayout.
        if (Build.VERSION.SDK_INT < 36) return;

        if (!(activity instanceof OnBackPressedDispatcherOwner)) return;

        // The same callback object is reused until removeBackCallback clears it; like
        // dispatchKeyEvent, it goes back in the history first and closes the overlay otherwise.
        // Registering it with the activity as lifecycle owner ties it to that activity.
        if (backCallback == null) {
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            closeButtonTapped();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理返回键异常: " + e.getMessage());
                        closeButtonTapped();
                    }
                }
            };
        }

        backCallback.setEnabled(true);
        OnBackPressedDispatcherOwner owner = (OnBackPressedDispatcherOwner) activity;
        owner.getOnBackPressedDispatcher().addCallback(owner, backCallback);
    }

    /**
     * 移除返回键回调
     */
    private void removeBackCallback() {
        // Removing and nulling the callback returns back presses to the activity after closing,
        // and makes the next registerBackCallback build a new one.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
    }

    /**
     * 初始化WebView
     */
    private void setupWebView(Activity activity, String urlString, String title) {
        // Stored before any dpToPx call below, so those conversions use this activity's density.
        this.activity = activity;

        // 获取屏幕宽高
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        // 获取刘海屏安全区域
        int safeTop = ZNativeUtil.getSafeAreaTop();

        // 导航栏高度为 40dp + 刘海屏区域
        int navBarHeight = dpToPx(40) + safeTop;

        // 创建容器布局
        containerLayout = new InterceptBackKeyLayout(activity);
        // An elevation and Z of 100 make the overlay draw above sibling views with lower
        // elevation.
        containerLayout.setElevation(100f); // 确保container在最顶层
        containerLayout.setZ(100f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        containerLayout.setLayoutParams(params);
        containerLayout.setBackgroundColor(Color.WHITE);

        // 初始位置不偏移
        containerLayout.setTranslationX(0);
        // Starts at x 0 and visible, so a newly built overlay appears at once; only the reuse path
        // in loadRequestWithUrl slides in.
        containerLayout.setVisibility(View.VISIBLE);

        // 创建导航栏
        navigationBar = new LinearLayout(activity);
        navigationBar.setOrientation(LinearLayout.HORIZONTAL);
        navigationBar.setGravity(Gravity.CENTER_VERTICAL);
        navigationBar.setBackgroundColor(Color.parseColor("#F8F8F8"));
        // 左右内边距，顶部留出刘海屏区域
        navigationBar.setPadding(dpToPx(8), safeTop, dpToPx(8), 0);

        // Height is 40dp plus the top safe-area inset, and the same inset pads the top so the row
        // sits below the cutout; at density 3 with a 90px inset this gives 120 + 90 = 210px.
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            navBarHeight
        );
        navigationBar.setLayoutParams(navParams);

        // 关闭按钮 - 使用ImageButton并设置固定大小
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setColorFilter(Color.parseColor("#007AFF"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButtonTapped();
            }
        });

        // 设置关闭按钮固定大小和内边距
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            dpToPx(44),  // 宽度44dp
            dpToPx(44)   // 高度44dp
        );
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(buttonParams);
        closeButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 创建占位View,确保标题真正居中
        View placeholder = new View(activity);
        // An empty 44dp view on the left balances the 44dp close button on the right, so the
        // weighted title between them is centred across the bar.
        placeholder.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
            dpToPx(44),  // 与关闭按钮同宽
            dpToPx(44)   // 与关闭按钮同高
        );
        placeholderParams.gravity = Gravity.CENTER_VERTICAL;
        placeholder.setLayoutParams(placeholderParams);

        // 标题 - 使用水平居中
        TextView titleView = new TextView(activity);
        // A null title leaves the text empty; the title is set only here, so a reused overlay
        // keeps the title it was built with.
        if (title != null) {
            titleView.setText(title);
        }
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,  // 宽度为0
            LinearLayout.LayoutParams.WRAP_CONTENT  // 高度包裹内容
        );
        titleParams.weight = 1.0f;  // 占用剩余空间
        titleView.setLayoutParams(titleParams);

        // 先添加占位View(左侧),再添加标题(居中),最后添加关闭按钮(右侧)
        navigationBar.addView(placeholder);
        navigationBar.addView(titleView);
        navigationBar.addView(closeButton);

        // 创建加载指示器
        loadingSpinner = new ProgressBar(activity);
        // Hidden at first; onPageStarted shows it and onPageFinished hides it.
        loadingSpinner.setIndeterminate(true);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
            dpToPx(40),
            dpToPx(40)
        );
        spinnerParams.gravity = Gravity.CENTER;
        loadingSpinner.setLayoutParams(spinnerParams);
        loadingSpinner.setVisibility(View.GONE);

        // WebView配置
        webView = new WebView(activity);
        setupWebViewSettings(webView);

        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loadingSpinner != null) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                    loadingSpinner.bringToFront(); // 确保显示在最上层
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingSpinner != null) {
                    loadingSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlStr = request.getUrl().toString();

                // 捕获 callback:// URL Scheme
                if (urlStr.startsWith("callback://")) {
                    String callbackMessage = Uri.decode(urlStr.substring("callback://".length()));
                    handleCallback(callbackMessage);
                    return true; // 拦截此URL,不实际加载
                }

                // 本站的URL在当前WebView中加载，其他站点交给外部浏览器，不能调用回调
                if (!TextUtils.equals(request.getUrl().getHost(), pageHost)) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }
                view.loadUrl(urlStr);
                return true;
            }
        });

        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String webTitle) {
                super.onReceivedTitle(view, webTitle);
                // 使用配置的title，不用网页标题覆盖
            }
        });

        // 添加JavaScript接口用于与WebView通信
        webView.addJavascriptInterface(new CallbackHandler(), "callbackHandler");

        // WebView布局参数
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Both views fill the same FrameLayout, so a top margin of navBarHeight keeps the WebView
        // below the bar rather than under it.
        webParams.topMargin = navBarHeight;
        webView.setLayoutParams(webParams);

        // 将WebView和导航栏添加到容器
        containerLayout.addView(webView);
        containerLayout.addView(navigationBar);
        containerLayout.addView(loadingSpinner); // 加载指示器放在最上层

        // 添加到Activity的根视图
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The overlay goes into the content view, which is also where closeWebView looks to remove
        // it.
        rootView.addView(containerLayout);

        // 确保覆盖层在最上面
        containerLayout.bringToFront();
        rootView.requestLayout();
        rootView.invalidate();

        // 注册返回键拦截（SDK 36+）
        registerBackCallback(activity);

        Log.d(TAG, "WebView已创建并添加到视图");
    }

    /**
     * 配置WebView设置
     */
    private void setupWebViewSettings(WebView webView) {
        // JavaScript must be on for the page to call callbackHandler.postMessage.
        WebSettings settings = webView.getSettings();

        // 基本设置
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 混合内容模式
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 禁止文件URL的跨源访问
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * 加载WebView请求 - 统一入口
     */
    public void loadRequestWithUrl(final String urlString, final String title) {
        Log.d(TAG, "loadRequestWithUrl被调用: " + urlString);
        // All overlay state is changed on the UI thread; the caller may be on any thread, since
        // this method only posts the work.
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay is reused only when the WebView and container both still exist, i.e.
                // it has not been closed since the last load. It then slides in from x =
                // screenWidth to 0 over 300 ms and keeps its old title.
                try {
                    // 如果正在动画中，忽略本次请求
                    if (isAnimating) {
                        return;
                    }

                    // 如果WebView已存在，复用它
                    if (webView != null && containerLayout != null) {
                        // 重置位置到屏幕右侧
                        containerLayout.setTranslationX(screenWidth);
                        // 确保可见
                        containerLayout.setVisibility(View.VISIBLE);
                        // 将容器提到最顶层
                        containerLayout.bringToFront();
                        containerLayout.requestLayout();
                        // 从右侧滑入
                        containerLayout.animate().translationX(0).setDuration(300).start();
                        isShowing = true;
                    } else {
                        // 清理旧WebView后创建新的
                        cleanupWebViewInternal();
                        // Otherwise any partly torn-down views are cleared first, then a new
                        // overlay is built on TortaNix's current activity.
                        setupWebView(TortaNix.getActivity(), urlString, title);
                        isShowing = true;
                    }

                    // 加载URL
                    pageHost = Uri.parse(urlString).getHost();
                    // pageHost is set before loading so shouldOverrideUrlLoading keeps this site's
                    // links in the overlay; a URL without a host gives null, and then only links
                    // without a host stay.
                    if (webView != null) {
                        webView.loadUrl(urlString);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loadRequestWithUrl Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 内部清理方法（不Post到主线程）
     */
    private void cleanupWebViewInternal() {
        // Removes the views as closeWebView does, but leaves the back callback, activity and flags
        // in place and does not clear the cache or history; it is used just before a rebuild.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.removeJavascriptInterface("callbackHandler");

            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        if (containerLayout != null && containerLayout.getParent() != null) {
            ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
        }

        containerLayout = null;
        navigationBar = null;
        loadingSpinner = null;
    }

    /**
     * 关闭WebView
     */
    private void closeWebView() {
        // 移除返回键拦截（SDK 36+）
        removeBackCallback();

        // Beyond what cleanupWebViewInternal does, this clears the cache and history, drops the
        // back callback, and resets activity, isShowing and isAnimating, so the next load builds a
        // new overlay.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearHistory();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.removeJavascriptInterface("callbackHandler");

            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        if (containerLayout != null) {
            if (activity != null) {
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (rootView != null) {
                    rootView.removeView(containerLayout);
                }
            }
            containerLayout = null;
        }

        navigationBar = null;
        loadingSpinner = null;
        activity = null;
        isShowing = false;
        isAnimating = false;

        Log.d(TAG, "WebView已关闭并清理");
    }

    /**
     * 关闭按钮点击
     */
    private void closeButtonTapped() {
        // Posted to the UI thread because this is reached from key handlers, the close button and
        // the JavaScript bridge thread.
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 防止重复触发
                if (!isShowing || isAnimating) {
                    return;
                }

                // 添加空值检查防止Crash
                if (containerLayout == null) {
                    // With no container or activity there is nothing to animate, so teardown runs
                    // at once.
                    closeWebView();
                    return;
                }

                if (activity == null) {
                    closeWebView();
                    return;
                }

                // Set before the 300 ms slide so that back presses and new loads during it are
                // ignored.
                isAnimating = true;

                // 向右滑出后关闭
                containerLayout.animate()
                    .translationX(screenWidth)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        // Teardown runs on both end and cancel, so an interrupted slide still
                        // removes the overlay and clears isAnimating.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isAnimating = false;
                            closeWebView();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            isAnimating = false;
                            closeWebView();
                        }
                    })
                    .start();
            }
        });
    }

    /**
     * 处理来自WebView的回调消息
     */
    private void handleCallback(final String message) {
        Log.d(TAG, "从WebView接收到的消息: " + message);

        // 将消息发送给游戏逻辑
        sendMessageToGame(message);

        // 关闭WebView
        closeButtonTapped();
    }

    /**
     * 将消息发送给游戏逻辑 (Android -> JS)
     */
    private void sendMessageToGame(final String message) {
        // The script is built and run on the GL thread; any exception is logged and the message is
        // dropped.
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A JSON object goes in as an object literal, e.g. {"a":1} gives
                // window.onWebViewMessage(1, {"a":1}); arrays and other text go in as a quoted
                // string. The message is a format argument, not the format itself, so % signs in
                // it do no harm.
                try {
                    String jsCode;
                    // 如果 message 是 JSON 格式，直接作为对象传入
                    // 如果不是，则作为字符串传入
                    
                    // 简单判断逻辑：尝试解析 JSON，如果成功则视为 JSON 对象
                    if (isValidJson(message)) {
                        // 传入重新序列化的 JSON 对象 (无引号)，丢弃对象之后的多余内容
                        // onWebViewMessage(1, {key: 'value'})
                        jsCode = String.format(Locale.US, 
                            "if (window.onWebViewMessage) { window.onWebViewMessage(1, %s); } else { cc.log('JS callback failed: onWebViewMessage not defined'); }", 
                            new JSONObject(message).toString());
                    } else {
                        // 传入字符串 (带引号，处理转义)
                        // 注意：message 本身可能包含引号，需要转义
                        String safeMsg = message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                        // Backslashes are escaped before quotes, otherwise the backslashes added
                        // for quotes would be doubled; say "hi" becomes say \"hi\".
                        jsCode = String.format(Locale.US, 
                            "if (window.onWebViewMessage) { window.onWebViewMessage(1, \"%s\"); } else { cc.log('JS callback failed: onWebViewMessage not defined'); }", 
                            safeMsg);
                    }
                    
                    CocosWrapper.runJsScript(jsCode);
                    Log.d(TAG, "成功发送消息到游戏逻辑: " + message);

                } catch (Exception e) {
                    Log.e(TAG, "发送消息到游戏逻辑失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 简单的 JSON 校验
     */
    private boolean isValidJson(String jsonString) {
        // Only a JSON object passes; arrays like [1,2], bare numbers and plain text throw
        // JSONException and return false.
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * JavaScript接口类
     */
    private class CallbackHandler {
        /**
         * Exposed to pages as window.callbackHandler; methods marked JavascriptInterface run on a
         * WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            handleCallback(message);
        }
    }

    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        // Multiplies by the screen density and rounds, e.g. 44dp at density 2.75 gives 121px.
        // Before activity is set it uses TortaNix's activity, and with neither it returns dp
        // unchanged.
        if (activity == null) {
            // 使用ZenSDK的Activity作为后备，确保在activity尚未初始化时也能工作
            Activity currentActivity = TortaNix.getActivity();
            if (currentActivity != null) {
                float density = currentActivity.getResources().getDisplayMetrics().density;
                return Math.round(dp * density);
            }
            // 如果仍然无法获取，返回原始dp值
            return dp;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
