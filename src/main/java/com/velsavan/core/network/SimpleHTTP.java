/*
 * Static wrappers over the synchronous calls of ZenHTTP.INSTANCE, so each one blocks its calling
 * thread. The variants differ in what they hand back: a raw string, parsed JSON, or a status code.
 * The GET turns null into an empty string. The status-code variant returns -1 when no result comes
 * back. The JSON variant unwraps a debug envelope and can log the exchange when encryption
 * debugging is on.
 */
package com.velsavan.core.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.security.ZContentEncryptor;
import com.velsavan.core.util.DebuggingUtil;

import java.util.Map;
import java.util.Objects;

public class SimpleHTTP {
    private static final String TAG = "tortanixSimpleHTTP ->";

    /**
     * A null body becomes an empty string, so callers need no null check but cannot tell failure
     * from an empty body.
     */
    public static String getResponseFromUrl(String url) {
        String result = ZenHTTP.INSTANCE.getJsonFromUrlSync(url);
        if (null != result)
            return result;

        return "";
    }

    public static String postJsonToUrl(String jsonString, String url) {
        return postJsonToUrl(null, jsonString, url);
    }

    public static String postJsonToUrl(Map<String, String> headers, String jsonString, String url) {
        return ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headers, jsonString, url);
    }

    /**
     * Returns null when the body is null or empty, or when anything throws, including JSON parse
     * errors.
     */
    public static JsonElement postJsonToUrl(Map<String, String> headers, String jsonString, String url, boolean needComplete) {
        try {
            String result = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headers, jsonString, url, needComplete);
            if (null == result || result.isEmpty()) {
                LogTool.w(TAG, "failed to get resp by encryptPost to url: " + url + ", no further process needed");
                return null;
            }

            JsonElement ret = JsonParser.parseString(result);
            if (ret.isJsonObject()) {
                JsonObject body = JsonParser.parseString(result).getAsJsonObject();
                // A body object carrying an is_debug key is treated as an envelope, and only its
                // content object is returned. This also bypasses the debug logging below. If
                // content is missing or not an object, the exception is caught and null is
                // returned.
                if (body.has("is_debug")) {
                    JsonObject jsonObject = body.get("content").getAsJsonObject();
                    return jsonObject;
                }
            }


            // The request and response are dumped only when the encryption debugging flag is set.
            if (DebuggingUtil.getEncryptionDebuggingEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("encryptPost: \n");
                sb.append("url: " + url + "\n");
                sb.append("body: " + jsonString + "\n");
                if (null != ret) {
                    sb.append("resp: " + ret.toString() + "\n");
                }
                else {
                    sb.append("resp: null\n");
                }
                LogTool.d(TAG, sb.toString());
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG, "failed to post message " + jsonString.toString() + " to server: " + url + " : " + e.getMessage());
        }

        return null;
    }

    public static int postJsonToUrlWithResponseCode(String jsonString, String url) {
        return postJsonToUrlWithResponseCode(null, jsonString, url);
    }

    public static int postJsonToUrlWithResponseCode(Map<String, String> headers, String jsonString, String url) {
        HTTPResult result = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(headers, jsonString, url);
        if (null != result)
            return result.getRespCode();

        // -1 marks a missing result, so it cannot clash with a real HTTP status code.
        return -1;
    }

    public static String postJsonToUrl(Map<String, String> headers, String jsonString, String url, ZContentEncryptor encryptor) {
        // Gzip use follows the core setting. requireNonNull throws NullPointerException if that
        // setting is unavailable, rather than sending with a guessed value.
        return ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(headers, jsonString, url, encryptor, Objects.requireNonNull(ZenApp.INSTANCE.getCoreSetting()).isGZipEnabled());
    }
}
