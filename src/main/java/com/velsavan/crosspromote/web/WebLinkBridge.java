/*
 * Opens a link requested by a web page's script outside the page. openLink is exposed to
 * JavaScript, builds a browsable VIEW intent for the link and passes it to safedkStartActivity,
 * which logs the call and starts it on the stored context.
 */
package com.velsavan.crosspromote.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.safedk.android.utils.Logger;
import com.velsavan.crosspromote.CrossPromoteLogger;

public class WebLinkBridge {
    public static final String TAG = "zensdka";

    public Context context;

    public WebLinkBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openLink(String link) {
        CrossPromoteLogger.log(TAG,"open link: " + link);
        try {
            Context context = this.context;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves the target to be chosen only by action,
            // BROWSABLE category and URI.
            intent.setComponent(null);
            intent.setSelector(null);
            safedkStartActivity(context, intent);
        } catch (ActivityNotFoundException exception) {
            CrossPromoteLogger.logError(TAG, "Failed to open link"+ link);
        }
    }

    // Logs the call, then starts the activity unless the intent is null
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
