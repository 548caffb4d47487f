/*
 * Shows the cross-promotion page full screen over the activity that the ad manager reports as
 * current. The address is the ad config server url with /crosspromote appended, read at each show,
 * and the WebView and dialog are built on that activity's UI thread.
 */
package com.velsavan.crosspromote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.velsavan.ad.AdManager;
import com.velsavan.core.ZenApp;
import com.velsavan.crosspromote.web.WebLinkBridge;

/**
 * Shows the cross-promotion page (served by the ad config server) in a WebView over the current
 * activity. Links on the page open through WebLinkBridge.
 */
public class CrossPromoteManager {
    private static final String TAG = "zensdka";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CrossPromoteManager instance = new CrossPromoteManager();

    public static CrossPromoteManager getInstance() {
        return instance;
    }

    private String getCrossPromoteUrl() {
        return ZenApp.INSTANCE.getServerInfo().getAdConfigServerUrl() + "/crosspromote";
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showCrossPromoteAd() {
        Activity activity = AdManager.getInstance().getCurrentActivity();
        // With no current activity nothing is shown; the failure is only logged.
        if (activity == null) {
            CrossPromoteLogger.logError(TAG, "showCrossPromoteAd failed, no activity.");
            return;
        }
        String url = getCrossPromoteUrl();
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Page script reaches the bridge under the name zenCrossPromote; this only works
            // because JavaScript was enabled just above.
            webView.addJavascriptInterface(new WebLinkBridge(activity), "zenCrossPromote");
            webView.loadUrl(url);
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.show();
            CrossPromoteLogger.log(TAG, "show cross promote page: " + url);
        });
    }
}
