/*
 * Runs a config fetch on the app's shared executor and reports the outcome through
 * OnConfigLoadedListener. Subclasses supply the fetch in getResponseFromServer and the validation
 * in handleJsonResponse. loadConfig submits one task that calls them in that order, skipping
 * validation when no response arrives. Exceptions thrown by either are caught and reported as a
 * failure carrying the exception message, on the executor's thread.
 */
package com.velsavan.core.config.loader;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.util.concurrent.ExecutorService;

public abstract class ZenConfigLoaderBase {
    private static final String TAG = "tortanix ZenConfigLoaderBase->";

    abstract protected JsonObject getResponseFromServer(JsonObject params);

    public class CheckResult {
        public boolean isValid;
        public String reason = "";
    }

    abstract protected CheckResult handleJsonResponse(JsonObject response);

    public interface OnConfigLoadedListener {
        void onConfigLoaded(boolean success, JsonObject response, String msgOnErr);
    }

    public void loadConfig(JsonObject params, OnConfigLoadedListener listener) {
        ExecutorService executor = ZenApp.INSTANCE.getExecutorService();
        // Without an executor nothing is fetched, and the failure is reported at once on the
        // caller's thread.
        if (null == executor) {
            if (null != listener) {
                listener.onConfigLoaded(false, null, "Can not get valid ExecutorService, ZenApp is not properly initialized.");
            }
            return;
        }

        executor.submit(() -> {
            try {
                JsonObject response = getResponseFromServer(params);
                if (null == response) {
                    LogTool.e(TAG, "Failed to get response from server with params : " + params);
                    listener.onConfigLoaded(false, null, "invalid response");
                    return;
                }

                CheckResult result = handleJsonResponse(response);
                // The response is passed on even when validation fails, together with the
                // subclass's reason, so the listener can inspect it.
                listener.onConfigLoaded(result.isValid, response, result.reason);
            } catch (Exception e) {
                LogTool.e(TAG, e.getLocalizedMessage());
                if (null != listener) {
                    listener.onConfigLoaded(false, null, e.getLocalizedMessage());
                }
            }
        });
    }
}
