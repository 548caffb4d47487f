/*
 * Base for tracking providers that send events over HTTP. initWithModel creates a TKHTTPQueue
 * named after getProviderName. Each track method builds a TKHTTPPackage for the event and hands it
 * to that queue. The target URL is taken from the model's production or beta URL each time a
 * package is built.
 */
package com.velsavan.tracking.provider.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.ui.TKPackageQueueActivity;

import java.io.Serializable;

/**
 * @brief Base class for all trackers who are based on HTTP direct connection.
 */
public abstract class TKProviderHTTP extends TKProvider {

    /**
     * Set in initWithModel and null before that. initWithModel must therefore run before any event
     * is tracked or the debug view is shown.
     */
    protected TKHTTPQueue queue;

    protected TKProviderHTTP() {
        super();
    }

    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        // The superclass init runs even when the model is null. In that case this returns false
        // without creating the queue.
        super.initWithModel(context, model);
        if (model == null) {
            LogTool.e("tortanix", "TKProviderHTTP.initWithModel, failed to init with invalid model.");
            return false;
        }

        //プロバイダー用のTKHTTPQueueの生成
        queue = new TKHTTPQueue();
        queue.initWithQueue(getProviderName());

        LogTool.i("tortanix","TKProviderHTTP.initWithModel, init package queue for provider: %s", getProviderName());
        return true;
    }
    @Override
    public abstract String getProviderName();

    /**
     * Read on every call, so a package built while isProduction is true gets prodUrl, and
     * otherwise betaUrl.
     */
    public String getUrl() {
        if (isProduction()) {
            return getModel().prodUrl;
        } else {
            return getModel().betaUrl;
        }
    }


    @Override
    public boolean hasDebugView() {
        return true;
    }

    @Override
    public void showDebugView(Context context) {
        Intent intent = new Intent(context, TKPackageQueueActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("providerName", getProviderName());
        bundle.putSerializable("url", getUrl());
        bundle.putSerializable("packageList", (Serializable) queue.getQueueCopy());
        intent.putExtras(bundle);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    public String getSDKVersion() {
        return ZenApp.getSdkVersion();
    }

    /**
     * @brief TKHTTPPackageを作成してTKHTTPQueueに追加する
     * @param event: イベント名 ,params: パラメータ
     */
    protected void sendHTTPEvent(String event, JsonObject params) {
        try {
            // Runs before the package is built, so the common params fetched on the next line are
            // read after generateNewLogId.
            generateNewLogId();
            TKHTTPPackage pack = new TKHTTPPackage(getUrl(), event, getCommonParams(), params);
            queue.addPackage(pack);
        } catch (Exception e) {
            // Any exception while building or queueing the package is only logged. The event is
            // dropped and the caller sees no error.
            e.printStackTrace();
            LogTool.e("tortanix", "Failed to add HTTP package for event %s, with error: %s", event, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean trackEvent(TKEventRecorderModel source, String event, JsonObject params) {
        // Returns true in every case, because sendHTTPEvent reports failures only through the log.
        sendHTTPEvent(event, params);
        return true;
    }

    @Override
    public boolean trackStandardPurchase(TKEventRecorderModel source, float revenue, String currencyCode, JsonObject params) {
        // Works on a deep copy so the caller's params object is left unchanged. Revenue and
        // currency are added only to the copy, which is sent as event "purchase".
        JsonObject adjustEventParams = params.deepCopy();
        adjustEventParams.addProperty("revenue", revenue);
        adjustEventParams.addProperty("currency", currencyCode);
        sendHTTPEvent("purchase", adjustEventParams);

        return true;
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel source, int level, JsonObject params) {
        JsonObject adjustEventParams = params.deepCopy();
        adjustEventParams.addProperty("level", level);
        sendHTTPEvent("level_achieved", adjustEventParams);
        return true;
    }

    /**
     * Logs the call, then starts the activity with the given context. A null intent returns
     * without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
