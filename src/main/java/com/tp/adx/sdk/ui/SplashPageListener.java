/*
 * Passes page events from an InnerSplashAd's web view into that ad's state and jump handling.
 * onPageReady sets the ad's pageReady flag, and onJump reads it to pick a path. Once the page is
 * ready, the url goes to InnerSplashMgr.handleJump with true. Before that, the url is opened only
 * when the jump type is 0, and is always reported through sendAutoJumpAction. Timeouts are handled
 * through the ad's adView and timeoutRunnable.
 */
package com.tp.adx.sdk.ui;

import android.text.TextUtils;

import com.tp.adx.sdk.InnerSplashMgr;
import com.tp.adx.sdk.InnerSplashMgr.SplashJumpCallback;
import com.tp.adx.sdk.common.GlobalInner;
import com.tp.adx.sdk.common.InnerTaskManager;
import com.tp.adx.sdk.event.InnerSendEventMessage;
import com.tp.adx.sdk.util.InnerLog;

public final class SplashPageListener implements WebViewHelper.WebViewCallback {
    private final InnerSplashAd splashAd;

    public SplashPageListener(InnerSplashAd innerSplashAd) {
        this.splashAd = innerSplashAd;
    }

    @Override // com.tp.adx.sdk.ui.WebViewHelper.WebViewCallback
    public void onPageStarted() {

    }

    @Override // com.tp.adx.sdk.ui.WebViewHelper.WebViewCallback
    public void onPageReady() {
        // Jumps after this point take the handleJump path with true and skip the jump-type check
        // and the event report.
        this.splashAd.pageReady = true;
    }

    @Override // com.tp.adx.sdk.ui.WebViewHelper.WebViewCallback
    public void onTimeout() {
        // Any exception from the timeout handling is printed and swallowed, so it never reaches
        // the web view callback's caller.
        try {
            InnerSplashAd innerSplashAd = this.splashAd;
            if (innerSplashAd.adView != null) {
                InnerSplashAd.handleTimeout(innerSplashAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.tp.adx.sdk.ui.WebViewHelper.WebViewCallback
    public void cancelTimeout() {
        // removeCallbacks drops only pending posts of this exact Runnable instance on the shared
        // thread handler.
        InnerTaskManager.getInstance().getThreadHandler().removeCallbacks(this.splashAd.timeoutRunnable);
    }

    @Override
    public void onJump(String url) {
        // Empty urls and those starting with "data:text" or "about:blank" are ignored, so they
        // never reach handleJump or the event report.
        if (!TextUtils.isEmpty(url) && !url.startsWith("data:text") && !url.startsWith("about:blank")) {
            InnerLog.v("InnerInterSplash", "onJump :" + url);
            InnerSplashAd.JumpListener jumpListener = splashAd.jumpListener;
            if (jumpListener != null) {
                boolean z = splashAd.pageReady;

                // The cast throws ClassCastException if jumpListener is set to any other
                // JumpListener implementation.
                SplashJumpCallback callback = (SplashJumpCallback) jumpListener;



                if (z) {
                    InnerSplashMgr.handleJump(callback.this$0, GlobalInner.getInstance().getContext(), url, true);
                } else {
                    // Jump type 0 means the SDK opens the url itself
                    int jumpType = com.tp.ads.JumpHelper.getJumpType(callback.this$0.adConfig);
                    if (jumpType == 0) {
                        InnerSplashMgr.handleJump(callback.this$0, GlobalInner.getInstance().getContext(), url, false);
                    }
                    InnerSendEventMessage sendEventMessage = callback.this$0.sendEventMessage;
                    if (sendEventMessage != null) {
                        // bidInfo must be non-null here, or getPrice throws.
                        sendEventMessage.sendAutoJumpAction(callback.this$0.bidInfo.getPrice()+"",jumpType);
                    }
                }
            }

        }
    }

}
