package com.velsavan.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ZenHTMLListener;

/**
 * An HTML page shown as a dialog over the game, from an asset file or a URL, closed with its
 * close button. Each page is remembered once it has been shown.
 */
public class ZenHTMLActivity extends AppCompatActivity {
    private static final String PREF = "zen_html_dialog";
    private static ZenHTMLListener pendingListener;

    private ZenHTMLListener listener;

    public static boolean isHTMLDialogShownInOnlyOnceMode(Activity activity, String url) {
        return activity != null && url != null
                && activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(url, false);
    }

    /**
     * @param isFile true when fileNameOrUrl names a file in the app's assets
     */
    public static void showHTMLDialog(Activity activity, boolean isFile, String fileNameOrUrl, ZenHTMLListener listener) {
        if (activity == null || fileNameOrUrl == null || fileNameOrUrl.isEmpty()) {
            LogTool.e("tortanix", "showHTMLDialog failed, activity: %s, page: %s", activity, fileNameOrUrl);
            if (listener != null) listener.onHTMLDialogShown(false);
            return;
        }
        pendingListener = listener;
        String url = isFile ? "file:///android_asset/" + fileNameOrUrl : fileNameOrUrl;
        activity.runOnUiThread(() -> activity.startActivity(
                new Intent(activity, ZenHTMLActivity.class).putExtra("url", url).putExtra("page", fileNameOrUrl)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zen_html);
        listener = pendingListener;
        pendingListener = null;
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(R.id.button_close_img).setOnClickListener(v -> finish());
        getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(getIntent().getStringExtra("page"), true).apply();
        // A page recreated after rotation was shown already.
        if (listener != null && savedInstanceState == null) listener.onHTMLDialogShown(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener == null) return;
        // Closed by the user, or recreated (rotation): the next instance keeps the listener.
        if (isFinishing()) listener.onHTMLDialogClosed();
        else pendingListener = listener;
    }
}
