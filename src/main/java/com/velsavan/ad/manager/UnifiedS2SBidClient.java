/*
 * Sends one server-to-server bid request over HTTP and reports either the parsed response or an
 * error through a callback. sendBidRequest arms a timeout on the ad worker handler, then runs the
 * network call on the AdManager executor. The timeout task, the worker and completeOnce share one
 * AtomicBoolean that decides which outcome reaches the callback; the losing outcome is dropped.
 */
package com.velsavan.ad.manager;

import android.os.Handler;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.UnifiedS2SBidRequest;
import com.velsavan.ad.model.bo.UnifiedS2SBidResponse;
import com.velsavan.core.ZenApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Unified S2S bidding HTTP client.
 *
 * Posts the bid request as JSON and parses the response into a
 * {@link UnifiedS2SBidResponse}. A timeout is armed on the ad worker handler
 * and the callback is invoked at most once.
 */
public class UnifiedS2SBidClient {

    private static final String TAG = "zensdkUnifiedS2SBidClient";

    public interface UnifiedS2SBidCallback {
        /**
         * @param bidResponse populated on a 2xx response with a parseable body; null on any error.
         * @param errorMessage non-null only when {@code bidResponse} is null.
         *                     Prefix: "http_<code>: ..." for non-2xx, "parse_failed" for parse errors,
         *                     "http_timeout: <ms>ms" when the cutoff fires first,
         *                     or a short exception description otherwise.
         */
        void onComplete(UnifiedS2SBidResponse bidResponse, String errorMessage);
    }

    /**
     * Whichever of this method and the timeout task flips done first wins. The winner here cancels
     * the pending timeout and posts the callback to the handler, so results arrive on the handler
     * thread; a losing call does nothing.
     */
    private static void completeOnce(final UnifiedS2SBidCallback callback,
                                     final UnifiedS2SBidResponse bidResponse,
                                     final String errorMessage,
                                     java.util.concurrent.atomic.AtomicBoolean done,
                                     Handler handler,
                                     Runnable timeoutRunnable) {
        if (done.compareAndSet(false, true)) {
            handler.removeCallbacks(timeoutRunnable);
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(bidResponse, errorMessage);
                    }
                });
            }
        }
    }

    private static byte[] readAllBytes(InputStream input) throws Exception {
        // A null stream, which getErrorStream can return, gives an empty body instead of an error.
        if (input == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        while ((n = input.read(tmp)) != -1) {
            out.write(tmp, 0, n);
        }
        input.close();
        return out.toByteArray();
    }

    /**
     * @param bidRequest DTO built by the caller
     * @param serverUrl  bid endpoint URL
     * @param timeoutMs  connect/read timeout and overall cutoff, clamped to
     *                   [1000, Integer.MAX_VALUE] ms
     * @param callback   invoked at most once on the ad worker handler's thread
     */
    public static void sendBidRequest(final UnifiedS2SBidRequest bidRequest,
                                      final String serverUrl,
                                      final long timeoutMs,
                                      final UnifiedS2SBidCallback callback) {

        // Example: 300 becomes 1000, and any value above Integer.MAX_VALUE becomes
        // Integer.MAX_VALUE, so the later int casts for the connection timeouts keep their value.
        final long timeout = Math.max(1000, Math.min(timeoutMs, (long) Integer.MAX_VALUE));
        final java.util.concurrent.atomic.AtomicBoolean done =
                new java.util.concurrent.atomic.AtomicBoolean(false);

        final Handler handler = AdManager.getInstance().getAdWorkerHandler();

        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler thread and calls the callback directly. Setting done first
                // turns any later completeOnce from the worker into a no-op.
                if (done.compareAndSet(false, true) && callback != null) {
                    callback.onComplete(null, "http_timeout: " + timeout + "ms");
                }
            }
        };
        handler.postDelayed(timeoutRunnable, timeout);

        try {
            java.util.concurrent.Executor executorService = AdManager.getInstance().getExecutorService();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // If the timeout has already fired before this task starts, the request is not
                    // sent at all.
                    if (done.get()) return;

                    UnifiedS2SBidResponse bidResponse = null;
                    String errorMessage = null;
                    HttpURLConnection connection = null;

                    try {
                        URL url = new URL(serverUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout((int) timeout);
                        connection.setReadTimeout((int) timeout);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setRequestProperty("Accept", "application/json");
                        // The SDK version from ZenApp is sent in the z-sdk header.
                        connection.setRequestProperty("z-sdk", ZenApp.getSdkVersion());

                        byte[] body = bidRequest.toJSONBytes();
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.flush();
                        out.close();

                        int responseCode = connection.getResponseCode();
                        // Non-2xx replies are read from the error stream so that their body can go
                        // into the error message.
                        InputStream stream = (responseCode >= 200 && responseCode < 300)
                                ? connection.getInputStream()
                                : connection.getErrorStream();
                        byte[] respBytes = readAllBytes(stream);
                        String respBody = new String(respBytes, "UTF-8");

                        if (responseCode < 200 || responseCode >= 300) {
                            errorMessage = "http_" + responseCode + ": " + respBody;
                        } else {
                            // Malformed JSON throws here and is reported by the catch as an
                            // exception string such as JSONException: ...; parse_failed only means
                            // that fromJSON returned null.
                            JSONObject root = new JSONObject(respBody);
                            bidResponse = UnifiedS2SBidResponse.fromJSON(root);
                            if (bidResponse == null) {
                                errorMessage = "parse_failed";
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure, including unchecked errors, becomes a string of the class
                        // name and message, and bidResponse stays null on this path.
                        errorMessage = t.getClass().getSimpleName() + ": " + t.getMessage();
                        LogTool.e(TAG, "sendBidRequest failed: " + errorMessage);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // Reached on both success and failure; if the timeout has already won, this
                    // result is dropped.
                    completeOnce(callback, bidResponse, errorMessage, done, handler, timeoutRunnable);
                }
            });
        } catch (Throwable t) {
            String msg = t.getClass().getSimpleName() + ": " + t.getMessage();
            LogTool.e(TAG, "submit bid request failed: " + msg);
            // If the executor refuses or fails to take the task, the error is reported at once
            // through the same once-only path, which also cancels the timeout.
            completeOnce(callback, null, msg, done, handler, timeoutRunnable);
        }
    }
}
