/*
 * Relays ad lifecycle events from the ad SDK to the Cocos JavaScript layer. It does this by
 * building a callback script and evaluating it on the GL thread. Each instance is bound to one
 * ad-type name, which is spliced into every callback name, so opened, open-failed and closed
 * events each reach their own JS function. Opened and open-failed go straight through
 * dispatchToClient. Closed builds its own script with an extra rewarded flag, and that script is
 * first held on the ZenApp scheduled executor before being posted to the GL thread.
 */
package com.tortanix.connect;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.common.LogTool;
import com.velsavan.core.ZenApp;
import com.brilano.tortanix.TortaNix;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class AdListenerToClientConnnector implements AdListener {
    private static final String TAG = "ZAPP";
    private static final String prefix = "onZenAd3";
    /**
     * Middle part of every JS callback name; it is assigned only in the constructor.
     */
    private String adTypeFuncName;

    /**
     * Joins prefix, ad type and event name; with adTypeFuncName "Interstitial" and suffix
     * "AdOpened" the result is "onZenAd3InterstitialAdOpened".
     */
    private String getAdOpenFuncName(String suffix) {
        return prefix + this.adTypeFuncName + suffix;
    }

    public AdListenerToClientConnnector(String adTypeFuncName) {
        this.adTypeFuncName = adTypeFuncName;
    }

    // Escapes the text for use inside a JS string literal (JSON quoting without the outer quotes).
    private static String escapeJsString(String value) {
        // String.valueOf turns null into the text "null", so a null slot reaches JS as "null".
        // quote escapes quotes, backslashes and control characters, and the substring strips the
        // surrounding quotes it adds; for example a"b becomes a\"b. U+2028 and U+2029 are then
        // rewritten because older JS engines treat them as line breaks inside string literals,
        // which would break the evaluated script.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    // Calls the JS callback funcName(slot, customParams) on the GL thread.
    private final void dispatchToClient(final String funcName, final String slot, final String customParams) {
        LogTool.i(TAG, "dispatchToClient => %s: slot: %s customParam: %s",
                new Object[]{funcName, slot, customParams});
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null customParams is sent as an empty string rather than the text "null".
                    String escapedParams = customParams != null ? escapeJsString(customParams) : "";
                    // funcName is placed into the script as given, while slot and params fill the
                    // two quoted %s slots; slot main with null params yields if (f) f("main", "");
                    // else cc.log(...).
                    String script = String.format("if (" + funcName + ") " + funcName
                            + "(\"%s\", \"%s\"); else cc.log(\"JS callback failed because %s does not exist\");",
                            escapeJsString(slot), escapedParams, funcName);
                    LogTool.d(TAG, "exec js: %s", new Object[]{script});
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                } catch (Exception e) {
                    LogTool.e(TAG, "Exception in CocosWrapper " + funcName + " : " + e.toString());
                }
            }
        });
    }

    @Override
    public void onAdOpened(final String slot, final String customParams) {
        dispatchToClient(getAdOpenFuncName("AdOpened"), slot, customParams);
    }

    @Override
    public void onAdOpenFailed(final String slot, final String customParams) {
        dispatchToClient(getAdOpenFuncName("AdOpenFailed"), slot, customParams);
    }

    /**
     * Builds its own script instead of calling dispatchToClient, because this JS callback takes a
     * third argument that dispatchToClient cannot pass.
     */
    @Override
    public void onAdClosed(final String slot, final String customParams, final boolean isRewarded) {
        LogTool.i("ZAPP", "onAdClosed from ad: %s %s %s",
                new Object[]{slot, customParams, Boolean.valueOf(isRewarded)});
        final String funcName = getAdOpenFuncName("AdClosed");
        // The JS callback is delayed by 300 ms after the ad closes.
        ZenApp.INSTANCE.getExecutorService().schedule(new Runnable() {
            @Override
            public void run() {
                TortaNix.AsyncRunOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String escapedParams = customParams != null ? escapeJsString(customParams) : "";
                            // isRewarded is written as a bare true or false literal, so JS
                            // receives a boolean, while slot and params stay quoted strings
                            // escaped as in dispatchToClient.
                            String script = String.format("if (" + funcName + ") " + funcName
                                    + "(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because %s does not exist\");",
                                    escapeJsString(slot), escapedParams, isRewarded ? "true" : "false", funcName);
                            LogTool.d(TAG, "exec js: %s", new Object[]{script});
                            Cocos2dxJavascriptJavaBridge.evalString(script);
                        } catch (Exception e) {
                            // The log names the ad type plus onAdClosed, not the full callback
                            // name.
                            LogTool.e(TAG, "Exception in CocosWrapper "
                                    + AdListenerToClientConnnector.this.adTypeFuncName
                                    + " onAdClosed: " + e.toString());
                        }
                    }
                });
            }
        }, 300L, TimeUnit.MILLISECONDS);
    }
}
