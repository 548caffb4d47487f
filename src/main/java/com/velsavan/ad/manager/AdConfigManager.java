/*
 * Holds the ad SDK's parsed ad configuration in one shared instance and keeps it in step with
 * cached, bundled and server-delivered JSON. init gets a config through loadAdConfig, which tries
 * the prefs cache, then the SDK module config, then an assets file, and passes it to
 * initWithConfig. initWithConfig fills partners, tracking providers, the interstitial, rewarded
 * and appOpen categories, the banner2, native and mrec maps and the abtest and adgroup info, then
 * posts EventBus messages. Later configs come from requestAdConfigFromServer,
 * getAdConfigByConfigInfo or the sticky SdkConfigLoadedEvent; each is saved to prefs and routed by
 * applyOtaConfig. If ads are not enabled yet it goes to initWithConfig, otherwise to
 * updateWithConfig, which only touches ad types not yet initialized or enabled. Native and mrec
 * parsing builds new maps and swaps them in only when a valid default-slot placement exists, so a
 * bad update leaves the earlier values in place.
 */
package com.velsavan.ad.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.Configs;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.manager.loader.AdConfigLoader;
import com.velsavan.ad.manager.loader.AdConfigLoaderByInfo;
import com.velsavan.ad.message.ConfigDidInitMessage;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.NewUserProtection;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.util.StringUtil;
import com.velsavan.core.util.adid.AdvertisingIdClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manage ad configs
 */
public class AdConfigManager {
    private static final String TAG = "tortanix: AdConfigManager ->";
    /**
     * Created eagerly when the class loads; getInstance returns this same object.
     */
    public static final AdConfigManager instance = new AdConfigManager();
    /**
     * Replaced as a whole by initPartners. initWithConfig stops before parsing anything else when
     * this is null or empty after that step.
     */
    public List<AdPartner> adPartners = new ArrayList<>();
    /**
     * Partner names from every adunit of the appOpen category. initAdCategories only adds to this
     * set and never clears it, so names from earlier configs stay.
     */
    public Set<String> appOpenSupplierSet = new HashSet<>();
    /**
     * Keyed by "interstitial", "rewardedVideo" or "appOpen". initAdCategory overwrites one key at
     * a time, so types missing from a new config keep their previous entry.
     */
    public Map<String, AdCategory> adCategoryMap = new HashMap<>();
    /**
     * bannerV2
     */
    public Map<String, AdPlacement> banner2Map = new HashMap<>();
    /**
     * The double-brace initializer creates an anonymous ArrayList subclass holding one default
     * entry. initTrackingProviders restores the same default when a config has no "trackers"
     * array.
     */
    public List<String> trackingProviders = new ArrayList<String>() {{
        add("adsHTTP");
    }};
    /**
     * Both banner defaults stay until initBanner2 parses a "banner2" object; a missing
     * "isFullWidth" key keeps whatever value was here before.
     */
    public boolean bannerFullWidth = false;
    public BannerHeightMode bannerHeightMode = BannerHeightMode.Banner42Mode;

    /**
     * NativeADBanner 参数
     */
    public Map<String, AdPlacement> nativeMap = new HashMap<>();
    /**
     * These four defaults match the fallbacks in initNative. They are restored together when a
     * full config has no "native" field.
     */
    public int nativeRefreshIntervalSec = 20;
    public int nativeLoadTimeoutSec = 30;
    public int nativeCacheCount = 1;
    public int nativeMaxRefreshCount = 100;
    public Map<String, AdPlacement> mrecMap = new HashMap<>();
    /**
     * Replaced together with mrecMap only after initMrec has validated the new placements.
     */
    public MrecLayoutMode mrecLayoutMode = MrecLayoutMode.CENTER;

    /**
     * Stored by init and passed to saveConfigToPrefs from the async config callbacks.
     */
    public Context context;
    /**
     * -1, -1 and "" mean assignAdditionalInfo has not yet read these keys from any config.
     */
    public int abtestVersion = -1;
    public int adgroupId = -1;
    public String adgroupName = "";

    /**
     * Once-per-launch guard for the device-info server request. requestAdConfigFromServer sets it
     * to true before the request starts, and this class never resets it.
     */
    public boolean adConfigRequested = false;

    public static AdConfigManager getInstance() {
        return instance;
    }

    /**
     * The TypeToken keeps the generic element type so Gson builds AdPartner objects rather than
     * maps. Gson returns null for a null array.
     */
    public static List<AdPartner> convertAdPartners(JsonArray partners) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AdPartner>>() {
        }.getType();
        return gson.fromJson(partners, type);
    }

    /**
     * True only if "mrec" is an object, any "layoutMode" is a string, "placements" is an array,
     * and at least one placement has the default slot and passes isValidPlacement. These are the
     * conditions under which initMrec would accept the config; initMrec only falls back to center
     * for an unknown layout string.
     */
    public static boolean hasValidMrecPlacementConfig(JsonObject jsonObject) {
        try {
            if (jsonObject == null || !jsonObject.has("mrec")
                    || !jsonObject.get("mrec").isJsonObject()) {
                return false;
            }
            JsonObject mrecNode = jsonObject.getAsJsonObject("mrec");
            if (mrecNode.has("layoutMode")
                    && (!mrecNode.get("layoutMode").isJsonPrimitive()
                    || !mrecNode.getAsJsonPrimitive("layoutMode").isString())) {
                return false;
            }
            if (!mrecNode.has("placements")
                    || !mrecNode.get("placements").isJsonArray()) {
                return false;
            }
            // Each element is deserialized on its own. A malformed element throws, and the catch
            // below makes the whole check return false, even if a later element would have been
            // valid.
            Gson gson = new Gson();
            JsonArray placements = mrecNode.getAsJsonArray("placements");
            for (int i = 0; i < placements.size(); i++) {
                AdPlacement placement = gson.fromJson(placements.get(i), AdPlacement.class);
                if (placement != null
                        && AdConstant.AD_PLACEMENT_SLOT_DEFAULT.equals(placement.slot)
                        && isValidPlacement(placement)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogTool.e(TAG, "Validate mrec config failed: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Same test as the mrec check, plus each optional tuning key must be a JSON number when
     * present. For example, "nativeCacheCount": "1" (a string) makes this return false.
     */
    public static boolean hasValidNativePlacementConfig(JsonObject jsonObject) {
        try {
            if (jsonObject == null || !jsonObject.has("native")
                    || !jsonObject.get("native").isJsonObject()) {
                return false;
            }
            JsonObject nativeNode = jsonObject.getAsJsonObject("native");
            if (!nativeNode.has("placements")
                    || !nativeNode.get("placements").isJsonArray()
                    || !isOptionalNumber(nativeNode, "refreshIntervalSec")
                    || !isOptionalNumber(nativeNode, "nativeRefreshIntervalSec")
                    || !isOptionalNumber(nativeNode, "nativeLoadTimeoutSec")
                    || !isOptionalNumber(nativeNode, "nativeCacheCount")
                    || !isOptionalNumber(nativeNode, "nativeMaxRefreshCount")) {
                return false;
            }
            JsonArray placements = nativeNode.getAsJsonArray("placements");
            Gson gson = new Gson();
            for (int i = 0; i < placements.size(); i++) {
                AdPlacement placement = gson.fromJson(placements.get(i), AdPlacement.class);
                if (placement != null
                        && AdConstant.AD_PLACEMENT_SLOT_DEFAULT.equals(placement.slot)
                        && isValidPlacement(placement)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogTool.e(TAG, "Validate native config failed: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * True when the key is absent or holds a JSON number. Example: missing gives true, 5 gives
     * true, "5" gives false, and null (stored as JsonNull, which is not a primitive) gives false.
     */
    public static boolean isOptionalNumber(JsonObject nativeNode, String key) {
        return !nativeNode.has(key)
                || (nativeNode.get(key).isJsonPrimitive()
                && nativeNode.getAsJsonPrimitive(key).isNumber());
    }

    /**
     * 保存广告配置信息
     *
     * @param context Context
     * @param config  配置信息
     */
    public final synchronized void saveConfigToPrefs(Context context, String config) {
        SharedPreferences.Editor editor = getAdPreferences().edit();
        if (editor == null) {
            return;
        }
        editor.putString("com.zenad.store.appversion", getAppVersionName(context));
        editor.putString("com.zenad.store.sdkversion", ZenApp.getSdkVersion());
        editor.putString("com.zenad.store.config", config);
        editor.apply();
    }

    /**
     * 获取应用版本名字
     *
     * @param context Context
     * @return 版本名字
     */
    public final String getAppVersionName(Context context) {
        // Falls back to "" when ZenApp throws, so saveConfigToPrefs still stores an entry.
        String versionName = "";
        try {
            versionName = ZenApp.INSTANCE.getAppVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 从SharePreference中读取广告配置
     *
     * @param context Context
     * @return 广告配置
     */
    public final String loadCachedConfig(Context context) {
        SharedPreferences adPreferences = getAdPreferences();
        String adConfig = adPreferences.getString("com.zenad.store.config", "");
        if (!TextUtils.isEmpty(adConfig) && ZenConfigManager.getInstance().shouldUpdateConfig) {
            com.velsavan.core.LogTool.d("should update ad config");
            adPreferences.edit().remove("com.zenad.store.config").apply();
            adConfig = "";
        }
        return adConfig;
    }

    /**
     * Starts at most one device-info config request per launch. It requests right away when an
     * adjust id is already known, and also schedules a fallback attempt after 20 seconds. Both
     * paths check adConfigRequested, and so does requestAdConfigFromServer, so only the first one
     * actually sends.
     */
    public void checkAndGetAdConfigFromServer() {

        // A manifest setting can turn off all server fetching; nothing is scheduled in that case.
        if (ZenConfigManager.getInstance().getDisableLoadConfigFromServer()) {
            LogTool.e(TAG, "Skip checkAndGetAdConfigFromServer because of manifest.xml setting: com.velsavan.get.config.disabled is true.");
            return;
        }

        if (adConfigRequested) {
            return;
        }

        // 1）有adjustid马上拉取config
        String adjustId = AdManager.getInstance().getAdjustId();
        // Only a non-empty adjust id triggers the immediate request.
        if (adjustId != null && adjustId.length() > 0) {
            LogTool.e(TAG, "Valid adjustId: " + adjustId + " make ad config request now!");
            requestAdConfigFromServer(AdManager.getInstance().getActivity());
        }

        // 2) 保底20秒没有收到adjustid, 也拉取config
        AdManager.getInstance().getAdWorkerHandler().postDelayed(() -> {
            if (adConfigRequested) {
                LogTool.e(TAG, "after 20 secconds, ad config request has already been called");
                return;
            }
            LogTool.e(TAG, "after 20 secconds, ad config request has already been called");
            requestAdConfigFromServer(AdManager.getInstance().getActivity());
        }, 20 * 1000);
    }

    /**
     * Only types whose value is a JSON object are parsed. Missing or non-object types keep their
     * previous adCategoryMap entries.
     */
    public void initAdCategories(JsonObject config) {
        List<String> adTypes = Arrays.asList("interstitial", "rewardedVideo", "appOpen");

        for (String adType : adTypes) {
            if (config.has(adType) && config.get(adType).isJsonObject()) {
                initAdCategory(config, adType);
            }
        }

        // save appOpenSupplierSet
        AdCategory appOpenCategory = adCategoryMap.get("appOpen");
        if (appOpenCategory != null) {
            for (AdPlacement placement : appOpenCategory.placements) {
                for (Map.Entry<String, AdunitGroup> entry : placement.adunitGroup.entrySet()) {
                    for (Adunit au : entry.getValue().adunits) {
                        appOpenSupplierSet.add(au.partner);
                    }
                }
            }

            com.velsavan.core.LogTool.d("tortanix: AdConfigManager ->", "AdConfigManager initAdCategories, appOpenSupplierSet: " + StringUtil.join(", ", appOpenSupplierSet));
        }
    }

    /**
     * Unlike native and mrec, placements are written straight into banner2Map. An exception
     * partway through leaves the entries parsed so far in place, together with older entries under
     * other slots.
     */
    public final void initBanner2(JsonObject config) {
        /*
         * 解析出 banner2 的配置，维护到内存中 banner2Map
         */
        try {
            if (config.has("banner2") && config.get("banner2").isJsonObject()) {
                JsonObject banner2 = config.getAsJsonObject("banner2");

                if (!banner2.has("placements")) {
                    LogTool.e(TAG, "initBannerV2, banner2 field invalid, does not contain placements field.");
                    return;
                }

                Gson gson = new Gson();
                // getAsJsonArray throws when "placements" is not an array; the outer catch logs
                // this and leaves the height and width settings unchanged.
                JsonArray placements = banner2.getAsJsonArray("placements");
                for (int i = 0; i < placements.size(); i++) {
                    AdPlacement placement = gson.fromJson(placements.get(i), AdPlacement.class);
                    if (placement != null) {
                        placement.normalizeAdunitGroups();
                    }
                    // Keyed by slot, so a later placement with the same slot replaces an earlier
                    // one.
                    banner2Map.put(placement.slot, placement);
                    LogTool.e(TAG, "Placement: " + placement);
                }

                // This reads the same "banner2" object again. Without the key, the previous
                // full-width value is kept rather than reset.
                if (banner2.has("isFullWidth")) {
                    bannerFullWidth = config.getAsJsonObject("banner2").get("isFullWidth").getAsBoolean();
                }

                // Precedence is the numeric "bannerHeightMode", then the boolean
                // "isStandardHeight", then Banner42Mode. Example: {"isStandardHeight": true} gives
                // BannerStandardMode, {"isStandardHeight": false} or no key gives Banner42Mode,
                // and a config with both keys uses valueFrom on the number.
                if (banner2.has("bannerHeightMode")) {
                    bannerHeightMode = BannerHeightMode.valueFrom(banner2.get("bannerHeightMode").getAsInt());
                } else if (banner2.has("isStandardHeight")) {
                    boolean isStandardHeight = banner2.get("isStandardHeight").getAsBoolean();
                    if (isStandardHeight) {
                        bannerHeightMode = BannerHeightMode.BannerStandardMode;
                    } else {
                        bannerHeightMode = BannerHeightMode.Banner42Mode;
                    }
                } else {
                    bannerHeightMode = BannerHeightMode.Banner42Mode;
                }

                com.velsavan.core.LogTool.i(TAG, "BannerV2 : isBannerFullWidth: " + bannerFullWidth + " bannerHeightMode:" + bannerHeightMode.getDescription());
            } else {
                LogTool.e(TAG, "initBannerV2, config does not contain banner2 field, or banner2 is invalid.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG, "Parse banner2 field from config json failed.");
        }
    }

    /**
     * Returns true when the new mrec state was applied, including the reset when "mrec" is absent.
     * Returns false when the previous map and layout were kept. Callers use true to tell the mrec
     * manager to reload.
     */
    public final boolean initMrec(JsonObject config) {
        /*
         * 解析出 mrec 配置, invalid field 保持 OTA 失败, 不破坏旧配置.
         */
        try {
            // Absence of the key means "no mrec": the map is emptied and the layout returns to
            // CENTER, and this counts as a success.
            if (!config.has("mrec")) {
                mrecMap = new HashMap<>();
                mrecLayoutMode = MrecLayoutMode.CENTER;
                com.velsavan.core.LogTool.d(TAG, "initMrec, no mrec field exists.");
                return true;
            }

            if (!config.get("mrec").isJsonObject()) {
                LogTool.e(TAG, "initMrec, mrec field is not an object, preserve previous config.");
                return false;
            }

            JsonObject mrec = config.getAsJsonObject("mrec");
            if (!mrec.has("placements")
                    || !mrec.get("placements").isJsonArray()) {
                LogTool.e(TAG, "initMrec, placements is missing or invalid, preserve previous config.");
                return false;
            }
            if (mrec.has("layoutMode")
                    && (!mrec.get("layoutMode").isJsonPrimitive()
                    || !mrec.getAsJsonPrimitive("layoutMode").isString())) {
                LogTool.e(TAG, "initMrec, layoutMode must be a string, preserve previous config.");
                return false;
            }

            // A missing layoutMode is treated as the string "center".
            String layoutModeValue = mrec.has("layoutMode")
                    ? mrec.get("layoutMode").getAsString()
                    : "center";
            MrecLayoutMode parsedLayoutMode = MrecLayoutMode.fromConfig(layoutModeValue);
            // A string that fromConfig maps to a mode with a different config value is logged as
            // unknown. The mode fromConfig returned is still used.
            if (!parsedLayoutMode.getConfigValue().equals(layoutModeValue)) {
                com.velsavan.core.LogTool.w(TAG, "initMrec, unknown layoutMode %s, fallback to center.",
                        new Object[]{layoutModeValue});
            }
            // Placements are gathered into a local map, so mrecMap stays unchanged until the
            // default-slot check below passes.
            Map<String, AdPlacement> parsedMrecMap = new HashMap<>();
            Gson gson = new Gson();
            JsonArray placements = mrec.getAsJsonArray("placements");
            for (int i = 0; i < placements.size(); i++) {
                AdPlacement placement = gson.fromJson(placements.get(i), AdPlacement.class);
                // Invalid placements are dropped silently. Among the valid ones, a later placement
                // with the same slot overwrites an earlier one.
                if (!isValidPlacement(placement)) {
                    continue;
                }
                parsedMrecMap.put(placement.slot, placement);
            }

            // A config with valid placements but none under the default slot is rejected as a
            // whole.
            if (!parsedMrecMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
                LogTool.e(TAG, "initMrec, no valid default placement, preserve previous config.");
                return false;
            }

            // Map and layout are assigned together only on success, so readers never see a new map
            // with an old layout from a failed parse.
            mrecMap = parsedMrecMap;
            mrecLayoutMode = parsedLayoutMode;
            com.velsavan.core.LogTool.i(TAG, "initMrec with config, layoutMode: %s",
                    new Object[]{mrecLayoutMode.getConfigValue()});
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "Parse mrec field failed, preserve previous config: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns true when the new native settings were applied, including the reset when "native" is
     * absent. Returns false when the previous settings were kept; initWithConfig and
     * updateWithConfig notify the native manager only on true.
     */
    public final boolean initNative(JsonObject config) {
        /*
         * 解析出 native 的配置，未配置则使用空 placement 与默认 refresh interval
         */
        try {
            // With no "native" key, all five native fields return to their defaults and the map is
            // emptied.
            if (!config.has("native")) {
                nativeMap = new HashMap<>();
                nativeRefreshIntervalSec = 20;
                nativeLoadTimeoutSec = 30;
                nativeCacheCount = 1;
                nativeMaxRefreshCount = 100;
                com.velsavan.core.LogTool.d(TAG, "initNative, no native field exists.");
                return true;
            }

            if (!config.get("native").isJsonObject()) {
                LogTool.e(TAG, "initNative, native field is not an object, preserve previous config.");
                return false;
            }

            JsonObject nativeAd = config.getAsJsonObject("native");
            if (!nativeAd.has("placements")
                    || !nativeAd.get("placements").isJsonArray()) {
                LogTool.e(TAG, "initNative, placements is missing or invalid, preserve previous config.");
                return false;
            }

            Map<String, AdPlacement> parsedNativeMap = new HashMap<>();
            // "refreshIntervalSec" wins over "nativeRefreshIntervalSec" whenever it is present.
            // Example: {"refreshIntervalSec": 0, "nativeRefreshIntervalSec": 15} picks 0, which
            // the check below turns into 20, not 15.
            int parsedRefreshIntervalSec = nativeAd.has("refreshIntervalSec")
                    ? nativeAd.get("refreshIntervalSec").getAsInt()
                    : nativeAd.has("nativeRefreshIntervalSec")
                    ? nativeAd.get("nativeRefreshIntervalSec").getAsInt()
                    : 0;
            if (parsedRefreshIntervalSec <= 0) {
                parsedRefreshIntervalSec = 20;
            }
            // A missing, zero or negative timeout becomes 30 seconds. A non-numeric value throws,
            // and the catch keeps the whole previous native config.
            int parsedLoadTimeoutSec = nativeAd.has("nativeLoadTimeoutSec")
                    ? nativeAd.get("nativeLoadTimeoutSec").getAsInt()
                    : 0;
            if (parsedLoadTimeoutSec <= 0) {
                parsedLoadTimeoutSec = 30;
            }

            // Only values above 1 are clamped. Example: 3 becomes 1, while 0 or a negative number
            // is kept as given.
            int parsedCacheCount = nativeAd.has("nativeCacheCount")
                    ? nativeAd.get("nativeCacheCount").getAsInt()
                    : 1;
            if (parsedCacheCount > 1) {
                com.velsavan.core.LogTool.w(TAG, "initNative, nativeCacheCount %d > 1, MVP only supports 1, clamp to 1.", new Object[]{parsedCacheCount});
                parsedCacheCount = 1;
            }

            // Negative counts fall back to 100; 0 is kept.
            int parsedMaxRefreshCount = nativeAd.has("nativeMaxRefreshCount")
                    ? nativeAd.get("nativeMaxRefreshCount").getAsInt()
                    : 100;
            // 负值回退到默认
            if (parsedMaxRefreshCount < 0) {
                com.velsavan.core.LogTool.w(TAG, "initNative, nativeMaxRefreshCount %d < 0, fallback to %d.",
                        new Object[]{parsedMaxRefreshCount, 100});
                parsedMaxRefreshCount = 100;
            }

            Gson gson = new Gson();
            JsonArray placements = nativeAd.getAsJsonArray("placements");
            // Each placement must pass isValidPlacement, otherwise it is skipped. A later
            // placement with the same slot overwrites an earlier one.
            for (int i = 0; i < placements.size(); i++) {
                AdPlacement placement = gson.fromJson(placements.get(i), AdPlacement.class);
                if (!isValidPlacement(placement)) {
                    continue;
                }
                parsedNativeMap.put(placement.slot, placement);
                com.velsavan.core.LogTool.d(TAG, "initNative placement: " + placement);
            }

            // Without a valid default-slot placement, none of the parsed numbers are applied
            // either.
            if (!parsedNativeMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
                LogTool.e(TAG, "initNative, no valid default placement, preserve previous config.");
                return false;
            }

            // All five fields are assigned only after validation, so a rejected config changes
            // none of them.
            nativeMap = parsedNativeMap;
            nativeRefreshIntervalSec = parsedRefreshIntervalSec;
            nativeLoadTimeoutSec = parsedLoadTimeoutSec;
            nativeCacheCount = parsedCacheCount;
            nativeMaxRefreshCount = parsedMaxRefreshCount;

            com.velsavan.core.LogTool.i(TAG, "initNative with config, refreshIntervalSec: %d, nativeLoadTimeoutSec: %d, nativeCacheCount: %d, nativeMaxRefreshCount: %d",
                    new Object[]{nativeRefreshIntervalSec, nativeLoadTimeoutSec, nativeCacheCount, nativeMaxRefreshCount});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG, "Parse native field from config json failed, preserve previous config.");
            return false;
        }
    }

    public int getAbtestVersion() {
        return abtestVersion;
    }

    public AdCategory getAdCategoryByAdType(String adType) {
        return adCategoryMap.get(adType);
    }

    /**
     * Runs on the ad worker handler. On success the config is saved, applied through
     * applyOtaConfig and then reported to the listener. On failure only the listener is told. An
     * exception while building or starting the loader is logged and the listener is not called.
     */
    public void getAdConfigByConfigInfo(AdConfigListLoader.ConfigInfo configInfo, ZenConfigLoaderBase.OnConfigLoadedListener onConfigLoaded) {
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            try {
                JsonObject configUrlObj = configInfo.toJsonObject();

                AdConfigLoaderByInfo configLoader = new AdConfigLoaderByInfo();
                configLoader.loadConfig(configUrlObj, (success, config, message) -> {
                    if (!success || config == null) {
                        com.velsavan.core.LogTool.e(TAG, "config load failed: %s", new Object[]{message});
                        if (onConfigLoaded != null) {
                            onConfigLoaded.onConfigLoaded(success, config, message);
                        }
                        return;
                    }
                    com.velsavan.core.LogTool.i(TAG, "ad config updated.");
                    // Saving before applying means the cached copy exists even if applying the
                    // config throws partway.
                    saveConfigToPrefs(context, config.toString());
                    applyOtaConfig(config);
                    if (onConfigLoaded != null) {
                        onConfigLoaded.onConfigLoaded(success, config, message);
                    }
                });
            } catch (Exception e) {
                LogTool.e(TAG, e.getLocalizedMessage());
            }
            // record time consumed since sdk init
            ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit("ad_config_loaded");
        });
    }

    /**
     * Builds the request body from channel, adjust id, user id and advertising id and posts it to
     * the ad config API URL. The advertising id stays "" if looking it up throws. The result is
     * posted back to the worker handler, so the listener always runs there.
     */
    public void getAdConfigByDeviceInfo(ZenConfigLoaderBase.OnConfigLoadedListener onConfigLoaded) {
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            String adid = "";
            try {
                adid = AdvertisingIdClient.getAdvertisingIdInfo(AdManager.getInstance().getContext()).getId();
            } catch (Exception e) {
                LogTool.e(TAG, "Get advertisingId exception : " + e.getLocalizedMessage());
            }

            JsonObject event = new AdConfigLoader.AdConfigParamBuilder(AdManager.getInstance().getContext())
                    .setChannel(AdManager.getInstance().getChannel())
                    .setAdjustId(AdManager.getInstance().getAdjustId())
                    .setUserId(AdManager.getInstance().getUserId())
                    .setAdvertisingId(adid)
                    .build();

            AdConfigLoader configLoader = new AdConfigLoader(Configs.INSTANCE.getAdConfigApiUrl());
            configLoader.loadConfig(event, (success, config, message) -> {
                AdManager.getInstance().getAdWorkerHandler().post(() -> {
                    if (onConfigLoaded != null) {
                        onConfigLoaded.onConfigLoaded(success, config, message);
                    }
                });
            });
        });
    }

    public List<AdPartner> getAdPartnerList() {
        return adPartners;
    }

    public SharedPreferences getAdPreferences() {
        // All persisted ad state in this class, including BadDeviceManager's, uses this one
        // preferences file obtained through AdManager.
        return AdManager.getInstance().getSharedPreferences("zad_local_setting");
    }

    public int getAdgroupId() {
        return adgroupId;
    }

    public String getAdgroupName() {
        return adgroupName;
    }

    public Set<String> getAppOpenSupplierSet() {
        return appOpenSupplierSet;
    }

    // Banner2

    public Map<String, AdPlacement> getBanner2Map() {
        return banner2Map;
    }

    public BannerHeightMode getBannerHeightMode() {
        return bannerHeightMode;
    }

    /**
     * Returns the provider of the first partner that reports a non-null one. If none does, a fixed
     * default string is returned; if iterating throws, a different fixed string is returned.
     */
    public String getMediationProvider() {
        try {
            for (AdPartner ap : getAdPartnerList()) {
                String provider = ap.getMediationProvider();
                if (provider != null) {
                    return provider;
                }
            }

            return "zenjoy";
        } catch (Exception e) {
            LogTool.e(TAG, "getMediationProvider failed with error: " + e.getMessage());
            return "max";
        }
    }

    /**
     * The first partner that is not banned and is flagged useAsMediationProvider supplies the
     * name; "" means no partner qualifies.
     */
    public String getMediationProviderPartner() {
        for (AdPartner ap : getAdPartnerList()) {
            if (!ap.banned && ap.useAsMediationProvider) {
                return ap.name;
            }
        }
        return "";
    }

    public Map<String, AdPlacement> getMrecMap() {
        return mrecMap;
    }

    public MrecLayoutMode getMrecLayoutMode() {
        return mrecLayoutMode;
    }

    public Map<String, AdPlacement> getNativeMap() {
        return nativeMap;
    }

    public int getNativeRefreshIntervalSec() {
        return nativeRefreshIntervalSec;
    }

    public int getNativeLoadTimeoutSec() {
        return nativeLoadTimeoutSec;
    }

    public int getNativeCacheCount() {
        return nativeCacheCount;
    }

    public int getNativeMaxRefreshCount() {
        return nativeMaxRefreshCount;
    }

    public List<String> getTrackingProviders() {
        return trackingProviders;
    }

    /**
     * adPartners changes only when "partners" is present. The whole config is then handed to
     * AdQualityManager. A parse failure logs and leaves the previous partner list.
     */
    public final void initPartners(JsonObject config) {
        try {
            if (config.has("partners")) {
                adPartners = convertAdPartners(config.getAsJsonArray("partners"));
                AdQualityManager.getInstance().updateConfig(config);
                com.velsavan.core.LogTool.d("tortanix: AdConfigManager ->", "AdConfigManager initPartners done.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG, "Parse partners config failed.");
        }
    }

    /**
     * Each "trackers" element is read as a string into a fresh list. If one element is not a
     * string, the exception stops the loop and trackingProviders holds only the elements before
     * it.
     */
    public final void initTrackingProviders(JsonObject config) {
        try {
            if (config.has("trackers") && config.get("trackers").isJsonArray()) {
                JsonArray ja = config.get("trackers").getAsJsonArray();
                trackingProviders = new ArrayList<>();
                for (int i = 0; i < ja.size(); i++) {
                    trackingProviders.add(ja.get(i).getAsString());
                }
            } else {
                trackingProviders = new ArrayList<String>() {{
                    add("adsHTTP");
                }};
            }

            com.velsavan.core.LogTool.d(TAG, "AdConfigManager initTrackingProvider done.");
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e("tortanix", "Failed to init tracking provider.");
        }
    }

    /**
     * The context is stored and the EventBus subscription is made first, so a sticky
     * SdkConfigLoadedEvent already posted is delivered at registration. Bad-device prefs load
     * next, and the local config is parsed last.
     */
    public void init(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);

        try {
            BadDeviceManager.getInstance().loadPreferences(getAdPreferences());
        } catch (Exception e) {
            LogTool.e(TAG, "Initialize encrypt manager failed with error: " + e.getMessage());
        }

        JsonObject config = loadAdConfig();
        // Returning here still leaves the EventBus subscription active, so a later SDK or server
        // config can still initialize everything.
        if (config == null) {
            LogTool.e(TAG, "Initialize Ad manager failed with invalid ad config");
            return;
        }
        initWithConfig(config);
        com.velsavan.core.LogTool.i("tortanix: AdConfigManager ->", "AdConfigManager init finished.");
    }

    /**
     * Full initialization used on first load and whenever ads are not enabled yet. Partners must
     * parse to a non-empty list, or nothing else is read and no messages are posted. Any exception
     * after that stops the remaining steps; the fields already set stay set.
     */
    public void initWithConfig(JsonObject config) {
        try {
            initPartners(config);

            if (this.adPartners == null || this.adPartners.isEmpty()) {
                LogTool.e(TAG, "initPartners failed, no ad partner parsed from config.");
                return;
            }

            initTrackingProviders(config);

            //adCategoryMap for appOpen, interstitial, rewardedVideo
            initAdCategories(config);

            //bannerAdlayoutV2
            initAdBanner(config);

            //native banner. 只在新配置有有效 placements 时才替换，
            // 避免旧格式/非法 OTA 把此前缓存或运行中的 default placement 清空。
            if (initNative(config)
                    && AdManager.getInstance().getNativeManager() != null) {
                AdManager.getInstance().getNativeManager().onFullConfigReplaced();
            }
            if (initMrec(config)
                    && AdManager.getInstance().getMrecManager() != null) {
                AdManager.getInstance().getMrecManager().onFullConfigReplaced();
            }

            assignAdditionalInfo(config);

            com.velsavan.core.LogTool.i(TAG, "initWithConfig, mediationProvider: " + getMediationProviderPartner()
                    + " adgroupName: " + adgroupName + " adgroupId: " + adgroupId);

            RefreshDebugViewMessage message = new RefreshDebugViewMessage();
            EventBus.getDefault().post(message);

            // Sticky, so subscribers that register later still receive the latest applied config.
            EventBus.getDefault().postSticky(new ConfigDidInitMessage(config));
        } catch (Exception e) {
            LogTool.e(TAG, "Parse ad config json failed." + e.getLocalizedMessage());
        }
    }

    public boolean isBannerFullWidth() {
        return bannerFullWidth;
    }

    /**
     * Partial update used once ads are enabled. Full-screen types and banner are re-parsed only if
     * their type is neither initialized nor enabled. Native and mrec are re-parsed only if not
     * initialized and present in the config, so an absent key here does not reset them as
     * initWithConfig would. Adgroup and abtest info is reassigned only when something was actually
     * updated, and managers are notified after that.
     */
    public void updateWithConfig(JsonObject config) {
        try {
            boolean allTypeNotYetInitialized = !AdManager.getInstance().isAdEnabled();

            if (allTypeNotYetInitialized) {
                // AdManager not yet init due to timeout, only need to init ad partner without comparing configs.
                initPartners(config);
            }

            boolean needToAssignAdditionalInfo = allTypeNotYetInitialized;

            List<String> adTypes = Arrays.asList("interstitial", "rewardedVideo", "appOpen");
            for (String adType : adTypes) {
                if (AdManager.getInstance().isAdTypeInitialized(adType) || AdManager.getInstance().isAdTypeEnabled(adType)) {
                    com.velsavan.core.LogTool.i(TAG, "updateWithConfig: skip " + adType + " config.");
                    continue;
                }

                initAdCategory(config, adType);
                needToAssignAdditionalInfo = true;
                com.velsavan.core.LogTool.i(TAG, "updateWithConfig: update " + adType + " config.");
            }

            boolean nativeNeedRefresh = false;
            boolean mrecNeedRefresh = false;

            // Banner
            if (AdManager.getInstance().isAdTypeInitialized("banner") || AdManager.getInstance().isAdTypeEnabled("banner")) {
                com.velsavan.core.LogTool.i(TAG, "updateWithConfig: skip banner config.");
            } else {
                initAdBanner(config);
                needToAssignAdditionalInfo = true;
            }

            // Native
            if (!AdManager.getInstance().isAdTypeInitialized("native") && config.has("native")) {
                nativeNeedRefresh = initNative(config);
                if (nativeNeedRefresh) {
                    needToAssignAdditionalInfo = true;
                }
            } else {
                com.velsavan.core.LogTool.i(TAG, "updateWithConfig: skip native config.");
            }

            // MREC
            if (!AdManager.getInstance().isAdTypeInitialized("mrec") && config.has("mrec")) {
                mrecNeedRefresh = initMrec(config);
                if (mrecNeedRefresh) {
                    needToAssignAdditionalInfo = true;
                }
            }

            if (needToAssignAdditionalInfo) {
                assignAdditionalInfo(config);
            }

            if (nativeNeedRefresh
                    && AdManager.getInstance().getNativeManager() != null) {
                AdManager.getInstance().getNativeManager().onConfigUpdated();
            }
            if (mrecNeedRefresh
                    && AdManager.getInstance().getMrecManager() != null) {
                AdManager.getInstance().getMrecManager().onConfigUpdated();
            }
        } catch (Exception e) {
            LogTool.e(TAG, "Parse ad config json failed." + e.getLocalizedMessage());
        }
    }

    /**
     * Order of sources: the prefs cache passed through ZenConfigManager.decryptConfig, then the
     * ZENAd module config from ZenConfigManager, then "ad_config.json" in assets. A null at any
     * step falls through to the next.
     */
    public JsonObject loadAdConfig() {
        JsonObject config = null;
        String cachedContent = loadCachedConfig(AdManager.getInstance().getActivity());
        // 本地缓存的广告 config
        if (!TextUtils.isEmpty(cachedContent)) {
            config = ZenConfigManager.decryptConfig(cachedContent);
        }

        if (config == null) {
            config = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENAd);
        }

        // assets 目录下保存的广告 config
        if (config == null) {
            LogTool.e(TAG, "Load ad config from ad_config.json file.");
            config = ZenConfigManager.loadConfigFromFile("ad_config.json");
        }
        return config;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onSdkConfigLoaded(SdkConfigLoadedEvent event) {
        AdManager.getInstance().getAdWorkerHandler().post(() -> {
            JsonObject sdkConfig = event.getSdkConfig();
            String adModuleKey = SDKModule.getModuleKey(SDKModule.ModuleType.ZENAd);
            if (sdkConfig == null || !sdkConfig.has(adModuleKey)) {
                // Invalid sdk config file
                checkAndGetAdConfigFromServer();
                return;
            }

            JsonObject adConfig = sdkConfig.get(adModuleKey).getAsJsonObject();
            if (!adConfig.has("partners")) {
                return;
            }

            List<AdPartner> partnerList = convertAdPartners(adConfig.getAsJsonArray("partners"));
            // Banned status is updated from the new partner list before the config is saved and
            // applied, matching the order in requestAdConfigFromServer.
            AdManager.getInstance().getPartnerManager().updatePartnerBannedStatus(partnerList);

            this.saveConfigToPrefs(this.context, adConfig.toString());
            this.applyOtaConfig(adConfig);
        });
    }

    /**
     * Reports an issue when no source in loadAdConfig yields a config, or when the result is an
     * empty object.
     */
    public void validateModule(ZenModuleValidationResult validationResult) {
        JsonObject config = this.loadAdConfig();
        if (config == null || config.isEmpty()) {
            validationResult.addIssue(
                    "No ad config exists",
                    "failed to get ad config, please check sdk_config.json or ad_config.json in assets folder"
            );
        }

    }

    /**
     * Each value is read on its own. A bad or missing value is logged and leaves the previous one
     * in place. "adgroup_name" has no presence check: when it is missing, get returns null, and
     * the resulting exception is logged while adgroupName keeps its old value.
     */
    public final void assignAdditionalInfo(JsonObject config) {
        if (config.has("abtest_version")) {
            try {
                abtestVersion = config.get("abtest_version").getAsInt();
            } catch (Exception e) {
                LogTool.e(TAG, e.getMessage());
            }
        }

        if (config.has("adgroup_id")) {
            try {
                adgroupId = config.get("adgroup_id").getAsInt();
            } catch (Exception e) {
                LogTool.e(TAG, e.getMessage());
            }
        }

        try {
            adgroupName = config.get("adgroup_name").getAsString();
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }

        com.velsavan.core.LogTool.d(TAG, "AdConfigManager assignAdConfigAdditionalInfo done.");
    }

    /**
     * "banner2" takes precedence. A config with only the older "banner" key is logged and
     * otherwise ignored, which leaves the earlier banner2 state untouched.
     */
    public final void initAdBanner(JsonObject config) {
        if (config.has("banner2")) {
            initBanner2(config);
        } else if (config.has("banner")) {
            LogTool.e(TAG, "No longer support bannerv1, update ad_config.json to banner2 mode.");
        }

        com.velsavan.core.LogTool.d(TAG, "AdConfigManager initAdBanner done.");
    }

    /**
     * Before ads are enabled, a new config replaces everything through initWithConfig. Afterwards,
     * updateWithConfig leaves already initialized or enabled ad types alone.
     */
    public final void applyOtaConfig(JsonObject config) {
        if (!AdManager.getInstance().isAdEnabled()) {
            com.velsavan.core.LogTool.i(TAG, "applyOTAAdConfig, ad is not enabled yet, apply new ad config immediately");
            this.initWithConfig(config);
        } else {
            com.velsavan.core.LogTool.i(TAG, "applyOTAAdConfig, ad is enabled, need to update by checking. (Only update adTypes not yet enabled.)");
            this.updateWithConfig(config);
        }
    }

    /**
     * Gson maps the type's node onto an AdCategory, and its placements' adunit groups are
     * normalized. New-user protection entries with protType 0 set the impression count and those
     * with protType 1 set the day limit; each also records its keyword in keywordsMap. Example:
     * [{"protType":0,"protValue":3,"keyword":"k"}] sets newuserImpressionCount to 3 under keyword
     * "k". Entries with an empty keyword or another protType are ignored, and a later entry of the
     * same type overwrites an earlier one.
     */
    public final void initAdCategory(JsonObject config, String adType) {
        try {
            Gson gson = new Gson();
            AdCategory adCategory = gson.fromJson(config.get(adType), AdCategory.class);
            if (adCategory != null) {
                // 对 placements 的 adunitGroup 进行规范化
                normalizePlacements(adCategory);

                List<NewUserProtection> npList = adCategory.newUserProtectionList;
                if (npList != null) {
                    for (NewUserProtection np : npList) {
                        if (np.keyword == null || np.keyword.isEmpty()) {
                            continue;
                        }

                        if (np.protType == 0) {
                            adCategory.newuserImpressionCount = np.protValue;
                            adCategory.keywordsMap.put("newuserImpressionCount", np.keyword);
                        } else if (np.protType == 1) {
                            adCategory.newuserImpressionDay = np.protValue;
                            adCategory.keywordsMap.put("newuserImpressionDay", np.keyword);
                        }
                    }
                }

                // The map entry is replaced only after the whole category parsed; an exception
                // leaves the previous category for this type.
                adCategoryMap.put(adType, adCategory);
                com.velsavan.core.LogTool.d(TAG, "adconfig for " + adType + " loaded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set before the asynchronous request, so a failed request is not retried by this
     * class during the same launch. On success, partner banned status is updated first, then the
     * config is saved and applied.
     */
    public final void requestAdConfigFromServer(Context context) {
        if (this.adConfigRequested) {
            LogTool.e(TAG, "already called get ad config from server previously during this launch.");
            return;
        }

        this.adConfigRequested = true;

        getAdConfigByDeviceInfo((success, config, message) -> {
            try {
                if (!success || config == null) {
                    LogTool.e(TAG, "getAdConfigByDeviceInfo failed : " + message);
                    return;
                }

                // 优先初始化 banned 状态
                List<AdPartner> partnerList = convertAdPartners(config.getAsJsonArray("partners"));
                AdManager.getInstance().getPartnerManager().updatePartnerBannedStatus(partnerList);
                saveConfigToPrefs(context, config.toString());
                applyOtaConfig(config);
            } catch (Exception e) {
                LogTool.e(TAG, e.getLocalizedMessage());
            }
        });
    }

    /**
     * Null categories, null placement lists and null placements are skipped, so this can run on
     * any freshly deserialized category.
     */
    public final void normalizePlacements(AdCategory adCategory) {
        if (adCategory == null || adCategory.placements == null) {
            return;
        }

        for (AdPlacement placement : adCategory.placements) {
            if (placement != null) {
                placement.normalizeAdunitGroups();
            }
        }
    }

    /**
     * A placement counts as valid when it has a non-empty slot and a non-empty group map, and any
     * group holds at least one adunit with both a non-empty partner and a non-empty id. Example:
     * groups {a: [], b: [{partner:"p", id:""}]} gives false; adding {partner:"p", id:"1"} to b
     * gives true.
     */
    public static boolean isValidPlacement(AdPlacement placement) {
        if (placement == null || TextUtils.isEmpty(placement.slot)
                || placement.adunitGroup == null || placement.adunitGroup.isEmpty()) {
            return false;
        }

        for (AdunitGroup adunitGroup : placement.adunitGroup.values()) {
            if (adunitGroup == null || adunitGroup.adunits == null || adunitGroup.adunits.isEmpty()) {
                continue;
            }
            for (Adunit adunit : adunitGroup.adunits) {
                if (adunit != null
                        && !TextUtils.isEmpty(adunit.partner)
                        && !TextUtils.isEmpty(adunit.id)) {
                    return true;
                }
            }
        }
        return false;
    }

}
