/*
 * Gives a script layer static access to one GrowthBook client. initWithApiHost builds the client
 * with server-sent-event refresh, applies global attributes and runs initialize on a background
 * thread. Every later call reads the shared sClient reference and degrades to a default when the
 * client is absent or throws. Two SDK callbacks feed back into the script side. Refresh caches the
 * raw features JSON, which getAllFeatureValues walks. Tracking and refresh events are forwarded as
 * generated JavaScript through CocosWrapper.
 */
package net.brilano.growthbook;

import android.util.Log;

import com.tortanix.connect.CocosWrapper;
import com.velsavan.core.config.ServerInfo;

import growthbook.sdk.java.callback.FeatureRefreshCallback;
import growthbook.sdk.java.model.Experiment;
import growthbook.sdk.java.model.ExperimentResult;
import growthbook.sdk.java.multiusermode.GrowthBookClient;
import growthbook.sdk.java.multiusermode.configurations.Options;
import growthbook.sdk.java.multiusermode.configurations.UserContext;
import growthbook.sdk.java.multiusermode.usage.TrackingCallbackWithUser;
import growthbook.sdk.java.repository.FeatureRefreshStrategy;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * GrowthBook Android wrapper, 供 cocos 层调用.
 *
 * <p>三大能力:
 * <ol>
 *   <li><b>全量 features</b>: refreshCallback 收到的 features JSON 缓存在内存,
 *       {@link #getAllFeatureValues()} 对其中每个 key 逐个 eval 后返回.</li>
 *   <li><b>实验曝光 callback → cocos</b>: 注册到 {@code trackingCallBackWithUser}, 触发时调用
 *       {@code onGrowthBookTracking(experimentKey, variationId)} (无 variationId 时为 -1).</li>
 *   <li><b>features 刷新 callback → cocos</b>: 注册到 {@code featureRefreshCallback},
 *       features 更新后调用 {@code onGrowthBookFeaturesRefreshed()} 无参.</li>
 * </ol>
 *
 * <p>attributes 由 JS 层通过 {@link #setAttributes(String)} 传入全量 JSON,
 * 经 SDK setGlobalAttributes 设置.
 */
public class ZenGrowthBookWrapper {

    private static final String TAG = "ZenGrowthBook";
    /**
     * Each evaluation passes this empty per-call context, so no per-call attributes are supplied
     * and results depend on the global attributes.
     */
    private static final UserContext EMPTY_USER_CONTEXT = UserContext.builder().build();

    /** 单例 GrowthBookClient, init 后常驻. */
    private static volatile GrowthBookClient sClient = null;

    /** refreshCallback 收到的最新完整 features JSON, null-safe. */
    private static volatile String sFeaturesJson = "{}";

    /** 最近一次传入的 attributes JSON. */
    private static String sAttributesJson = "{}";

    private ZenGrowthBookWrapper() {
        // private constructor, only static methods
    }

    // ==================== init ====================

    /**
     * 初始化 SDK.
     *
     * @param apiHost    GrowthBook apiHost, 例 "https://api.growthbook.io"
     * @param clientKey  clientKey
     * @param attributes JSON Map<String,Object>, 注入到 GrowthBook SDK 作初始 attributes
     */
    public static void initWithApiHost(String apiHost,
                                       String clientKey,
                                       String attributes) {
        try {
            // Null or empty attributes become {} before they are handed to the client.
            sAttributesJson = normalizeJson(attributes);

            // 构建 Options
            Options options = Options.builder()
                    .apiHost(ServerInfo.redirect(apiHost))
                    .clientKey(clientKey)
                    .refreshStrategy(FeatureRefreshStrategy.SERVER_SENT_EVENTS)
                    .featureRefreshCallback(new FeatureRefreshCallback() {
                        @Override
                        public void onRefresh(String json) {
                            Log.d(TAG, "features refreshed");
                            // A null or empty payload is cached as {} so that getAllFeatureValues
                            // always has an object to parse. The script callback fires either way.
                            sFeaturesJson = (json == null || json.isEmpty()) ? "{}" : json;
                            notifyFeaturesRefreshed();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, "features refresh error: " + throwable.getMessage());
                        }
                    })
                    .trackingCallBackWithUser(new TrackingCallbackWithUser() {
                        @Override
                        public <ValueType> void onTrack(Experiment<ValueType> experiment,
                                                        ExperimentResult<ValueType> result,
                                                        UserContext userContext) {
                            String experimentKey = experiment != null ? experiment.getKey() : null;
                            Integer variationId = result != null ? result.getVariationId() : null;
                            // A missing result or variation id is reported as -1. For example, a
                            // null result yields onGrowthBookTracking(key, -1).
                            int id = variationId != null ? variationId : -1;

                            Log.d(TAG, "tracking, experimentKey=" + experimentKey
                                    + " variationId=" + id);
                            notifyTracking(experimentKey, id);
                        }
                    })
                    .build();

            GrowthBookClient client = new GrowthBookClient(options);
            // 设置初始 attributes
            client.setGlobalAttributes(sAttributesJson);
            // The client is published before initialize runs, so queries made in the meantime
            // reach a client whose features may not be loaded yet.
            sClient = client;

            // 异步 initialize
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // initialize runs on its own named thread so that the caller is not
                        // blocked. Its failure is only logged, and sClient stays set.
                        boolean ready = client.initialize();
                        Log.d(TAG, "initialize done, ready=" + ready);
                    } catch (Exception e) {
                        Log.e(TAG, "initialize failed: " + e.getMessage());
                    }
                }
            }, "GrowthBookInit").start();
        } catch (Exception e) {
            // If building the options or the client throws, sClient keeps its previous value,
            // which is null on a first call, so every query returns its default.
            Log.e(TAG, "init exception: " + e.getMessage());
        }
    }

    // ==================== setAttributes ====================

    /**
     * 更新全局 attributes. sdk 尚未初始化时不生效.
     */
    public static void setAttributes(String attributes) {
        // The normalized value is recorded before the client check, so it is stored even when
        // nothing is applied.
        sAttributesJson = normalizeJson(attributes);

        // The volatile field is read once into a local so that the null check and the call use the
        // same client.
        final GrowthBookClient client = sClient;
        if (client == null) {
            Log.w(TAG, "setAttributes ignored: sdk not initialized");
            return;
        }
        client.setGlobalAttributes(sAttributesJson);
    }

    // ==================== isOn ====================

    public static boolean isOn(String key) {
        final GrowthBookClient client = sClient;
        // No client, a null key or an empty key all answer false without asking the SDK.
        if (client == null || key == null || key.isEmpty()) {
            return false;
        }
        try {
            Boolean result = client.isOn(key, EMPTY_USER_CONTEXT);
            // A null Boolean from the SDK also counts as off.
            return result != null && result;
        } catch (Exception e) {
            Log.e(TAG, "isOn(" + key + ") failed: " + e.getMessage());
            return false;
        }
    }

    // ==================== getFeatureValue ====================

    public static String getFeatureValue(String key, String fallback) {
        final GrowthBookClient client = sClient;
        if (client == null || key == null || key.isEmpty()) {
            return fallback;
        }
        try {
            // The value is requested as a String. The fallback is returned when there is no
            // client, the key is empty or the evaluation throws.
            return client.getFeatureValue(key, fallback, String.class, EMPTY_USER_CONTEXT);
        } catch (Exception e) {
            Log.e(TAG, "getFeatureValue(" + key + ") failed: " + e.getMessage());
            return fallback;
        }
    }

    // ==================== getAllFeatureValues ====================

    /**
     * 遍历 features JSON, 对每个 key 跑一次 eval, 拼装 { featureKey: value } 返回.
     */
    public static String getAllFeatureValues() {
        final GrowthBookClient client = sClient;
        if (client == null) {
            return "{}";
        }
        try {
            // Takes one snapshot of the cache so that a refresh arriving mid-loop does not swap
            // the JSON being iterated.
            final String json = sFeaturesJson;
            if (json == null || json.isEmpty()) {
                return "{}";
            }
            final JSONObject featuresRaw = new JSONObject(json);

            final JSONObject out = new JSONObject();
            // Only top-level keys of the cached features JSON are evaluated, each with a null
            // default.
            Iterator<String> keys = featuresRaw.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // eval 失败 (单个 feature 解析挂) 不抛, 剩下的 feature 仍然写出去
                    Object value = client.getFeatureValue(key, null, Object.class, EMPTY_USER_CONTEXT);
                    // Features that evaluate to null are left out. For example, cached keys a and
                    // b where b yields null give {"a": value}.
                    if (value != null) {
                        out.put(key, value);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "eval(" + key + ") failed: " + e.getMessage());
                }
            }
            return out.toString();
        } catch (Exception e) {
            // Malformed cached JSON lands here and yields {}.
            Log.e(TAG, "getAllFeatureValues failed: " + e.getMessage());
            return "{}";
        }
    }

    // ==================== refreshCache ====================

    /**
     * 主动拉一次 features.
     */
    public static void refreshCache() {
        final GrowthBookClient client = sClient;
        if (client == null) {
            return;
        }
        try {
            // Refreshed features are expected to arrive through the refresh callback registered in
            // initWithApiHost, not through this return.
            client.refreshFeature();
        } catch (Exception e) {
            Log.e(TAG, "refreshCache failed: " + e.getMessage());
        }
    }

    // ==================== 回调通知 cocos ====================

    private static void notifyFeaturesRefreshed() {
        // The script checks that the JavaScript function exists before calling it, and otherwise
        // logs through cc.log.
        CocosWrapper.runJsScript(
                "if (typeof onGrowthBookFeaturesRefreshed === 'function') "
                        + "onGrowthBookFeaturesRefreshed(); "
                        + "else cc.log(\"JS callback failed because onGrowthBookFeaturesRefreshed does not exist\");");
    }

    /**
     * The experiment key goes inside a JS string literal and is escaped; variationId is an int and
     * is written bare.
     */
    private static void notifyTracking(String experimentKey, int variationId) {
        // A null experiment key becomes an empty string literal. For example, key ab"c with
        // variation 2 produces onGrowthBookTracking("ab\"c", 2).
        CocosWrapper.runJsScript(
                "if (typeof onGrowthBookTracking === 'function') "
                        + "onGrowthBookTracking(\"" + escapeForJs(experimentKey) + "\", "
                        + variationId + "); "
                        + "else cc.log(\"JS callback failed because onGrowthBookTracking does not exist\");");
    }

    // ==================== 工具 ====================

    private static String normalizeJson(String json) {
        // Only null and empty input are normalized; other strings are passed through unvalidated.
        return (json == null || json.isEmpty()) ? "{}" : json;
    }

    /** 转义 featureKey 里可能破坏 JS 字符串字面量的字符, 防注入. */
    private static String escapeForJs(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again. For example, a"b becomes a\"b, not a\\"b.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
