/*
 * Opens a payment URL in a Custom Tab from a placeholder activity and infers a cancel when the
 * user returns without a deep-link callback. onCreate registers this activity with
 * AppChargePaymentManager and launches the tab once. onResume schedules checkCancelRunnable and
 * onPause removes it. markCallbackReceived, called from outside, finishes quietly, while
 * finishWithCancel notifies the manager first. Both flags survive recreation through
 * onSaveInstanceState.
 */
package com.velsavan.iap.appcharge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.safedk.android.utils.Logger;

/**
 * 占位 Activity，用于启动 CCT 支付页面，并检测用户是否取消了支付
 *
 * - 启动 CCT 后，如果占位 Activity 重新回到前台且没有收到 Deep Link 回调，
 *   则开启定时器，定时器结束时仍未收到回调，判定为用户取消。
 */
public class AppChargeCCTProxyActivity extends Activity {

    private static final String TAG = "AppChargeCCTProxy";

    public static final String EXTRA_URL = "extra_url";

    private boolean cctLaunched = false;      // 是否已启动 CCT
    private boolean callbackReceived = false; // 是否收到 Deep Link 回调

    /**
     * Set before either finish path, so a pending check cannot report a cancel once the activity
     * is already finishing.
     */
    private boolean isFinishingSelf = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable checkCancelRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-checks both flags because a callback may have arrived between posting and
            // running.
            if (!callbackReceived && !isFinishingSelf) {
                Log.i(TAG, "检测到 CCT 关闭且未收到回调，判定为用户取消");
                finishWithCancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            finish();
            return;
        }

        // Registration also happens after recreation, so the manager gets the new instance;
        // onDestroy unregisters it.
        AppChargePaymentManager.getInstance().setCCTProxyActivity(this);

        // Only a fresh start opens the tab; a recreated instance restores the saved flags instead,
        // so the payment page is not opened twice.
        if (savedInstanceState == null) {
            launchCCT(url);
        } else {
            cctLaunched = savedInstanceState.getBoolean("cctLaunched", false);
            callbackReceived = savedInstanceState.getBoolean("callbackReceived", false);
        }
    }

    private void launchCCT(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(this, R.anim.no_anim, R.anim.no_anim);
            builder.setExitAnimations(this, R.anim.no_anim, R.anim.no_anim);
            CustomTabsIntent customTabsIntent = builder.build();
            safedkLaunchUrl(customTabsIntent, AppChargeCCTProxyActivity.this, Uri.parse(url));
            // Set only after launchUrl returns. A launch failure finishes without any cancel
            // notice.
            cctLaunched = true;
            Log.i(TAG, "启动 CCT: " + url);
        } catch (Exception e) {
            Log.e(TAG, "启动 CCT 失败: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: cctLaunched=" + cctLaunched + ", callbackReceived=" + callbackReceived);

        // 回到前台且未收到回调时，延迟检测是否为用户取消
        if (cctLaunched && !callbackReceived) {
            // For example, the first onResume right after onCreate posts the check, but the tab
            // coming up pauses this activity and onPause removes it. The check only fires if the
            // activity stays in front for 300 ms.
            handler.postDelayed(checkCancelRunnable, 300L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(checkCancelRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("cctLaunched", cctLaunched);
        outState.putBoolean("callbackReceived", callbackReceived);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops every pending post so the check cannot run after destroy.
        handler.removeCallbacksAndMessages(null);
        AppChargePaymentManager.getInstance().removeCCTProxyActivity(this);
    }

    public void markCallbackReceived() {
        Log.i(TAG, "收到 Deep Link 回调通知，取消 Cancel 检测");
        callbackReceived = true;
        handler.removeCallbacks(checkCancelRunnable);

        // Marks the finish as deliberate, so a later onResume check or finishWithCancel reports
        // nothing.
        isFinishingSelf = true;
        finish();
    }

    private void finishWithCancel() {
        if (isFinishingSelf) {
            return;
        }

        isFinishingSelf = true;
        AppChargePaymentManager.getInstance().notifyCCTCanceled();
        finish();
    }

    // 记录调用日志，Uri 为空时不启动
    public static void safedkLaunchUrl(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
