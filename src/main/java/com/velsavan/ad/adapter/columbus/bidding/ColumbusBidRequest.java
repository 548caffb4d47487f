/*
 * Requests a single bid for an ad unit over HTTP and hands the parsed result back on the main
 * thread. requestBid checks its inputs and gets a bid token from the Columbus SDK. It posts the
 * token as a form field to the production or test auction endpoint, chosen by
 * AdManager.isProduction and passed through ServerInfo.redirect, using a lazily built shared
 * OkHttpClient. parseResponse turns the reply into a ColumbusBidResponse from the first bid only.
 * Each path ends in a single postCallback call, and null stands for any failure.
 */
package com.velsavan.ad.adapter.columbus.bidding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.core.config.ServerInfo;
import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Columbus Bidding 请求工具类
 * 负责向 ColumbusBidding 服务器请求 Bid
 *
 * 测试环境：https://test.ad.intl.xiaomi.com/colbidding/auction
 * 正式环境：https://api.ad.intl.xiaomi.com/colbidding/auction
 */
public class ColumbusBidRequest {

    private static final String TAG = "ColumbusBidRequest";

    private static final String BID_URL = "https://api.ad.intl.xiaomi.com/colbidding/auction";

    // 测试环境
    private static final String BID_URL_TEST = "https://test.ad.intl.xiaomi.com/colbidding/auction";


    /**
     * All three are seconds, applied with TimeUnit.SECONDS in getClient. Each one bounds its own
     * phase of the call, not the call as a whole.
     */
    private static final int CONNECT_TIMEOUT = 10;
    private static final int READ_TIMEOUT = 10;
    private static final int WRITE_TIMEOUT = 10;

    /**
     * Shared by every request and read only through the synchronized getClient, so it is built
     * once, on first use.
     */
    private static OkHttpClient okHttpClient;

    private static synchronized OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Bid 请求回调
     */
    public interface BidCallback {
        /**
         * 请求完成
         * @param bidResponse Bid 响应，可能为 null
         */
        void onBidResponse(ColumbusBidResponse bidResponse);
    }

    /**
     * 请求 Bid
     *
     * @param context  Application context
     * @param unitId   广告位 ID
     * @param callback 回调
     */
    public static void requestBid(Context context, String unitId, BidCallback callback) {
        // Bad input fails fast, but the callback still receives null on the main thread rather
        // than being skipped.
        if (context == null || TextUtils.isEmpty(unitId)) {
            LogTool.e(TAG, "requestBid failed: invalid params");
            postCallback(callback, null);
            return;
        }

        // 1. 获取 bidToken
        String bidToken;
        try {
            // The token is fetched synchronously on the caller's thread. A null or empty token
            // ends the request before any network call is made.
            bidToken = BidderTokenProvider.getBidToken(context, unitId);
            if (TextUtils.isEmpty(bidToken)) {
                LogTool.e(TAG, "requestBid failed: bidToken is empty");
                postCallback(callback, null);
                return;
            }
            // Only the token length is logged, not the token itself.
            LogTool.d(TAG, "requestBid for tagId: " + unitId + ", bidToken length: " + bidToken.length());

            // 2. 构建请求
            FormBody requestBody = new FormBody.Builder()
                    .addEncoded("bidToken", bidToken)
                    .build();

            Request request;
            // Defaults to the production endpoint, and non-production builds switch to the test
            // one. The chosen URL then goes through ServerInfo.redirect.
            String bidUrl = BID_URL;
            if(!AdManager.isProduction()){
                bidUrl = BID_URL_TEST;
            }
            request = new Request.Builder()
                    .url(ServerInfo.redirect(bidUrl))
                    .post(requestBody)
                    .build();

            // 3. 发起请求
            getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogTool.e(TAG, "Bid request failed: " + e.getMessage());
                    postCallback(callback, null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ColumbusBidResponse bidResponse = null;
                    // try-with-resources closes the response on every path, including non-2xx
                    // codes and parse exceptions.
                    try (Response resp = response) {
                        if (resp.isSuccessful()) {
                            ResponseBody body = resp.body();
                            if (body != null) {
                                String responseStr = body.string();
                                bidResponse = parseResponse(responseStr);
                                // Logs at most the first 50 characters of adm. For example, a
                                // 20-character adm is logged whole, followed by "...".
                                LogTool.d(TAG, "Bid response received, adm: " + 
                                        (bidResponse != null && bidResponse.getAdm() != null ? bidResponse.getAdm().substring(0, Math.min(50, bidResponse.getAdm().length())) + "..." : "null"));
                            }
                        } else {
                            LogTool.e(TAG, "Bid request failed with code: " + resp.code());
                        }
                    } catch (Exception e) {
                        LogTool.e(TAG, "Parse bid response error: " + e.getMessage());
                    }
                    // Still null for a non-2xx code, an absent body, a parse error or a rejected
                    // response.
                    postCallback(callback, bidResponse);
                }
            });
        } catch (Exception e) {
            // Catches failures thrown before the call is queued, such as from the token provider
            // or from Request.Builder.url when given a malformed URL.
            LogTool.e(TAG, "requestBid exception: " + e.getMessage());
            postCallback(callback, null);
        }
    }

    /**
     * 解析 Bid 响应
     * 格式：{"code":0,"bids":[{ "lurl":"", "nurl":"", "cur":"", "price":"0.02", "adm":"信封" }, ...]}
     */
    private static ColumbusBidResponse parseResponse(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(responseStr);

            // 检查 code
            int code = json.optInt("code");
            // optInt yields 0 when "code" is missing or not numeric, so such a response is treated
            // as a success.
            if (code != 0) {
                LogTool.w(TAG, "Bid response code is not 0: " + code);
                return null;
            }

            // 解析 bids 数组
            JSONArray bids = json.optJSONArray("bids");
            // optJSONArray gives null when "bids" is missing or not an array, and both that case
            // and an empty array yield null.
            if (bids == null || bids.length() == 0) {
                LogTool.w(TAG, "No bids in response");
                return null;
            }

            // 只取第一个 bid（单 bid 模式）
            JSONObject bidObj = bids.getJSONObject(0);

            ColumbusBidResponse bidResponse = new ColumbusBidResponse();
            // optString turns missing keys into empty strings rather than null. Price is kept as
            // the string the server sent, e.g. "0.02".
            bidResponse.setLurl(bidObj.optString("lurl"));
            bidResponse.setNurl(bidObj.optString("nurl"));
            bidResponse.setCur(bidObj.optString("cur"));
            bidResponse.setPrice(bidObj.optString("price"));
            bidResponse.setAdm(bidObj.optString("adm"));

            return bidResponse;
        } catch (Exception e) {
            LogTool.e(TAG, "parseResponse error: " + e.getMessage());
            return null;
        }
    }

    private static void postCallback(BidCallback callback, ColumbusBidResponse response) {
        // With no callback the result is simply dropped.
        if (callback == null) {
            return;
        }
        // A fresh main-looper Handler is used each time, so the callback always runs later on the
        // main thread, even when requestBid itself was called there.
        new Handler(Looper.getMainLooper()).post(() -> callback.onBidResponse(response));
    }
}
