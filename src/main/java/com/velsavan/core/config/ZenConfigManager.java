/*
 * Loads the SDK's per-module JSON configuration into a concurrent map, from the cached text in
 * SharedPreferences or else from a bundled sdk_config.json, decrypting it when it carries content,
 * key and crc fields. init must run first: it checks a stored config version, loads the local
 * config, builds CoreConfig from the "core" entry, then either asks the server at once or waits
 * for an SdkChannelUpdatedEvent. Server fetches are posted to the supplied Handler and gated by
 * the disable, loading and already-fetched flags. A fetch stores the response text in preferences
 * without changing the in-memory map, then posts a sticky loaded event. The rest turns the map
 * into debug list items and a reload dialog.
 */
package com.velsavan.core.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.config.loader.SdkConfigLoader;
import com.velsavan.core.message.SdkChannelUpdatedEvent;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.security.EncryptManager;
import com.velsavan.core.tracking.SDKTracker;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.core.util.adid.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZenConfigManager {
    /**
     * Maps a module key to that module's JSON object. It is filled only by loadSdkConfig during
     * init and read by getConfig, getCoreConfig and the debug items.
     */
    private final ConcurrentHashMap<String, JsonObject> sdkConfig = new ConcurrentHashMap<>();
    /**
     * 广告 Channel KEY
     */
    public static final String AD_CHANNEL_KEY = "com.zenad.channel";
    /**
     * config 基础路径
     */
    public static final String K_CONFIG_BASE_PATH = "com.velsavan.config.base.path";
    /**
     * Preference keys that setLocalStoredConfig writes together: the server response text plus the
     * app and SDK versions current when it was saved.
     */
    public static final String K_LOCAL_STORED_CONFIG = "com.velsavan.store.config";
    public static final String K_LOCAL_STORED_APP_VERSION = "com.velsavan.store.appversion";
    public static final String K_LOCAL_STORED_SDK_VERSION = "com.velsavan.store.sdkversion";
    // Sdk config 版本号，用于迭代本地存储的 sdk config，只有版本号一致才从本地加载 sdk config
    public static final int ZEN_SDK_CONFIG_VERSION = 1;
    /**
     * Used both as a preference key written by the setter and as a manifest meta-data name. The ad
     * key below is only consulted as a manifest fallback.
     */
    private static final String KEY_DISABLE_LOAD_SDK_CONFIG = "com.velsavan.get.config.disabled";
    private static final String KEY_DISABLE_LOAD_AD_CONFIG = "com.zenad.get.adconfig.disabled";
    /**
     * The fetch checks, the flag writes that start a request and the disable setter all run as
     * posts to this handler.
     */
    private final Handler mHandler;
    /**
     * Set true when a request starts and false at the end of the loader callback. Checks made in
     * between skip the fetch instead of queueing it.
     */
    private boolean isLoadingConfig = false;
    /**
     * 是否已经从服务器拉取过 config，避免短期内重复触发拉取 config 操作
     */
    private boolean hasAlreadyGotConfigFromServer = false;
    /**
     * 是否禁止从服务器拉取 config
     */
    private boolean disableLoadConfigFromServer = false;
    private boolean isInitialized = false;
    // 内部调用最好使用 getter 方法获取，因 getter 已经处理了初始化逻辑
    private CoreConfig coreConfig = null;
    // 是否更新 sdk config， 不更新的条件：当前包内的配置版本与 sdk 配置版本一致
    public boolean shouldUpdateConfig = false;

    /**
     * Nothing is loaded here; init must follow before configs are read or fetched.
     */
    public ZenConfigManager(Handler handler) {
        mHandler = handler;
    }

    /**
     * Passing skipConfigLoading true defers the server request until a channel update event
     * arrives.
     */
    public void init(boolean skipConfigLoading) {
        isInitialized = true;
        // Read once here; later changes go through setDisableLoadConfigFromServer.
        disableLoadConfigFromServer = isDisableLoadConfig();
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // A missing value reads as 0. Any value other than ZEN_SDK_CONFIG_VERSION sets
            // shouldUpdateConfig, so loadLocalStoredConfig drops the cached text and the bundle is
            // used. Example: on a first install 0 != 1 gives true. Writing the current version
            // makes this happen once per version change.
            int configVersion = preferences.getInt("zen_sdk_config_version", 0);
            if (configVersion != ZEN_SDK_CONFIG_VERSION) {
                shouldUpdateConfig = true; // 强制不使用本地缓存，拉取 sdk_config 内容
                preferences.edit().putInt("zen_sdk_config_version", ZEN_SDK_CONFIG_VERSION).apply();
            }
        }
        // Failure is only logged. Init goes on with an empty map, so getConfig returns null for
        // every module and coreConfig stays null.
        if (!loadSdkConfig()) {
            LogTool.e("tortanix", "ZenConfigManager, loadSdkConfig failed.");
        }
        // -------- 以下验证内容是否符合预设  ---------
        if (!sdkConfig.isEmpty()) {
            LogTool.e("tortanix", "ZenConfigManager init successfully");
        } else {
            LogTool.e("tortanix", "Fatal error! failed to load sdk config from local storage and bundle. check the build!");
        }
        // Parsed eagerly here; getCoreConfig retries lazily when this left it null.
        if (sdkConfig.containsKey("core")) {
            coreConfig = new Gson().fromJson(sdkConfig.get("core"), CoreConfig.class);
        }
        // Registration makes onSdkChannelUpdated live; it unregisters after its first event.
        if (skipConfigLoading) {
            LogTool.i("tortanix", "ZenConfigManager, skip config loading.");
            // wait for the channel update before loading config from server
            EventBus.getDefault().register(this);
        } else {
            // With false, hasAlreadyGotConfigFromServer is kept, so a fetch happens at most once
            // per launch unless a caller passes true.
            checkAndGetConfigFromServer(false);
        }
    }

    /**
     * Returns the cached object when present. Otherwise it parses the "core" entry again on each
     * call until that succeeds, and returns null when the map has no "core" key.
     */
    public CoreConfig getCoreConfig() {
        if (coreConfig != null) {
            return coreConfig;
        }
        if (sdkConfig.containsKey("core")) {
            coreConfig = new Gson().fromJson(sdkConfig.get("core"), CoreConfig.class);
        }
        return coreConfig;
    }

    /**
     * Only receives events when init registered it. The first event starts a normal fetch and then
     * unregisters, so later channel updates start no fetch from here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSdkChannelUpdated(SdkChannelUpdatedEvent event) {
        LogTool.i("tortanix", "ZenConfigManager, got updated channel value: %s, update config from server",
                event.getChannel());
        checkAndGetConfigFromServer(false);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Order of precedence: a stored preference written by the setter wins, then manifest meta-data
     * under the SDK key, then the ad key. The default is false. The final log runs whenever no
     * source holds a key or reading throws.
     */
    private boolean isDisableLoadConfig() {
        try {
            SharedPreferences preferences = getPreferences();
            if (preferences.contains(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                return preferences.getBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, false);
            } else {
                if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                    return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_SDK_CONFIG, false);
                } else if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_AD_CONFIG)) {
                    return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_AD_CONFIG, false);
                }
            }
        } catch (Exception e) {
            LogTool.e("tortanix", "Failed to read disableLoadConfigFromServer. " + e.getLocalizedMessage());
        }
        LogTool.e("tortanix", "Failed to read disableLoadConfigFromServer. set to false. (should be able by default.)");
        return false;
    }

    /**
     * Delegates to the ZenApp singleton, so static callers and reloadConfigFromServer share the
     * same manager.
     */
    public static ZenConfigManager getInstance() {
        return ZenApp.INSTANCE.getConfigManager();
    }

    /**
     * requireNonNull throws NullPointerException when the application object is not yet set, so
     * this never returns null.
     */
    private SharedPreferences getPreferences() {
        return Objects.requireNonNull(ZenApp.INSTANCE.getApplication())
                .getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
    }

    /**
     * Plain concatenation of the agent server URL and the fixed path, with no separator handling.
     */
    public String getConfigApiUrl() {
        String sdkHost = ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl();
        return sdkHost + "/api3/sdk_config";
    }

    public boolean getDisableLoadConfigFromServer() {
        return disableLoadConfigFromServer;
    }

    /**
     * The field and the preference change on the handler thread, so a fetch posted earlier still
     * sees the old value. The stored value then overrides manifest meta-data on the next init.
     */
    public void setDisableLoadConfigFromServer(boolean disableLoadConfigFromServer) {
        mHandler.post(() -> {
            this.disableLoadConfigFromServer = disableLoadConfigFromServer;
            try {
                SharedPreferences preferences = getPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, disableLoadConfigFromServer);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取模块的配置，返回的是深拷贝JsonObject，防止被外部篡改
     */
    public JsonObject getConfig(SDKModule.ModuleType moduleType) {
        // Unknown modules give null, as does a failed copy.
        String key = SDKModule.getModuleKey(moduleType);
        if (!sdkConfig.containsKey(key))
            return null;
        JsonObject jsonObject = sdkConfig.get(key);
        return deepCopy(jsonObject, JsonObject.class);
    }

    /**
     * Copies by a full JSON round trip through Gson on every call. Any exception is swallowed and
     * null is returned.
     */
    private <T> T deepCopy(T object, Class<T> tClass) {
        try {
            Gson gson = new Gson();
            String tempJson = gson.toJson(object, tClass);
            return gson.fromJson(tempJson, tClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stored preferences take priority. The bundled sdk_config.json is read when the stored
     * text is empty or cannot be parsed into objects. A stored text that yields an empty object
     * makes this return false without trying the bundle.
     */
    private boolean loadSdkConfig() {
        String sdkConfigText = loadLocalStoredConfig();
        JsonObject sdkConfigJson;
        if (!TextUtils.isEmpty(sdkConfigText)) {
            try {
                sdkConfigJson = decryptConfig(sdkConfigText);
                // This loop only validates. getAsJsonObject throws for any top-level value that is
                // not an object, sending control to the bundled file. Example: {"core":{},"v":1}
                // fails on 1, so the bundle is used. Invalid JSON or a non-object root fails the
                // same way.
                for (Map.Entry<String, JsonElement> entry : sdkConfigJson.entrySet()) {
                    entry.getValue().getAsJsonObject();
                }
            } catch (Exception e) {
                LogTool.e("tortanix", "Stored sdk config is unusable: " + e.getMessage());
                sdkConfigJson = loadConfigFromFile("sdk_config.json");
            }
            if (sdkConfigJson != null && !sdkConfigJson.isEmpty()) {
                LogTool.d("SDKConfig use storage sdk config :\n%s", sdkConfigText);
            }
        } else {
            sdkConfigJson = loadConfigFromFile("sdk_config.json");
            if (sdkConfigJson != null && !sdkConfigJson.isEmpty()) {
                LogTool.d("SDKConfig use from sdk_config.json file :\n%s", sdkConfigText);
            }
        }
        // Reached with null when the bundle is missing or unreadable, or with an empty object from
        // either source. Both return false and leave the map as it was.
        if (sdkConfigJson == null || sdkConfigJson.isEmpty()) {
            LogTool.e("Failed to load sdk config from local storage and bundle. check the build!");
            return false;
        }
        // Entries are merged into the map with put, replacing values under the same key.
        for (Map.Entry<String, JsonElement> entry : sdkConfigJson.entrySet()) {
            sdkConfig.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        return true;
    }

    /**
     * Returns null for null or empty text, and throws on invalid JSON or a non-object root. The
     * encrypted form is recognised only when all three fields are present. The decrypted text is
     * then parsed again. Any other object is returned as is after a log.
     */
    public static JsonObject decryptConfig(String sdkConfigText) {
        if (TextUtils.isEmpty(sdkConfigText)) {
            return null;
        }
        JsonObject sdkConfigJson = JsonParser.parseString(sdkConfigText).getAsJsonObject();
        if (sdkConfigJson.has("content") && sdkConfigJson.has("key") && sdkConfigJson.has("crc")) {
            return JsonParser.parseString(EncryptManager.getInstance().decryptJsonObject(sdkConfigJson))
                    .getAsJsonObject();
        } else {
            LogTool.e("tortanix", "config is not encrypted, should use encrypted version before online. \n%s",
                    sdkConfigText);
            return sdkConfigJson;
        }
    }

    /**
     * Returns "" when nothing is stored.
     */
    private String loadLocalStoredConfig() {
        SharedPreferences preferences = getPreferences();
        String storedJSON = preferences.getString(K_LOCAL_STORED_CONFIG, "");
        // When a version change was detected, the cached text is deleted as well as ignored, so
        // the bundle is used now and on later loads until a fetch stores new text.
        if (!TextUtils.isEmpty(storedJSON) && shouldUpdateConfig) {
            LogTool.d("should update sdk config");
            preferences.edit().remove(K_LOCAL_STORED_CONFIG).apply();
            return "";
        }
        return storedJSON;
    }

    /**
     * Writes the three values in one apply. synchronized serialises calls on this instance.
     */
    private synchronized void setLocalStoredConfig(String configData) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (editor == null)
            return;
        String appVersion = ZenApp.INSTANCE.getAppVersion();
        String sdkVersion = ZenApp.getSdkVersion();
        editor.putString(K_LOCAL_STORED_APP_VERSION, appVersion);
        editor.putString(K_LOCAL_STORED_SDK_VERSION, sdkVersion);
        editor.putString(K_LOCAL_STORED_CONFIG, configData);
        editor.apply();
    }

    /**
     * Lookup order: the name as given, then the manifest base path joined with no separator, then
     * "Data/Raw/" plus the name. Null when none exists. Example: a base of "cfg/" tries
     * "cfg/sdk_config.json".
     */
    private static String getCompatConfigPath(String name) {
        String base = DeviceTool.getManifestMetaDataString(ZenApp.INSTANCE.getApplication(), K_CONFIG_BASE_PATH);
        if (FileUtil.isFileExist(name, ZenApp.INSTANCE.getApplication().getResources())) {
            return name;
        } else if (!TextUtils.isEmpty(base) && FileUtil.isFileExist(base + name,
                ZenApp.INSTANCE.getApplication().getResources())) {
            return base + name;
        } else if (FileUtil.isFileExist("Data/Raw/" + name, ZenApp.INSTANCE.getApplication().getResources())) {
            return "Data/Raw/" + name;
        } else {
            return null;
        }
    }

    /**
     * Any exception from finding, reading, parsing or decrypting the file yields null, as does
     * empty file text via decryptConfig.
     */
    public static JsonObject loadConfigFromFile(String name) {
        try {
            String rawJson = FileUtil.loadJsonFile(getCompatConfigPath(name), ZenApp.INSTANCE.getApplication());
            LogTool.e("tortanix", "Decrypt config from %s ...", name);
            return decryptConfig(rawJson);
        } catch (Exception e) {
            LogTool.e("tortanix", "load config from %s failed with error : " +
                    e.getMessage(), name);
            return null;
        }
    }

    /**
     * All checks run inside the post, so they read the flags on the handler thread. The disable
     * flag beats everything and an in-flight request beats a reload. Example: a reload asked for
     * during a request is dropped, not queued. ignoreRecentLauncher clears the once-per-launch
     * flag to allow one more fetch.
     */
    public void checkAndGetConfigFromServer(boolean ignoreRecentLauncher) {
        mHandler.post(() -> {
            if (disableLoadConfigFromServer) {
                LogTool.e("tortanix",
                        "Skip checkAndGetConfigFromServer because of disableLoadConfigFromServer flag is true.");
                return;
            }
            if (isLoadingConfig) {
                LogTool.e("tortanix", "Skip checkAndGetConfigFromServer because of sdk is loading config.");
                return;
            }
            if (ignoreRecentLauncher) {
                hasAlreadyGotConfigFromServer = false;
            }
            if (hasAlreadyGotConfigFromServer) {
                LogTool.e("tortanix", "Already get sdk config from server for this launch.");
                return;
            }
            String channel = ZenApp.INSTANCE.getChannel();
            // ignoreRecentLauncher is passed as isReload, which only selects the tracking event
            // name.
            getConfigFromServer(channel, ignoreRecentLauncher);
        });
    }

    /**
     * Skips the fetch when the current ad config's "adgroup_id" equals the given id. Example:
     * stored 42 and source 42 skip, while 43 forces a fetch. A missing ad config (null) or a
     * non-integer id throws inside the try, is logged, and the fetch goes ahead.
     */
    public void reloadConfigFromServer(int sourceAdgroupId) {
        JsonObject currentAdConfig = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENAd);
        try {
            if (currentAdConfig.has("adgroup_id") &&
                    currentAdConfig.get("adgroup_id").getAsInt() == sourceAdgroupId) {
                LogTool.d("tortanix", "Skip reloadConfigFromServer because adGroupId %d is same with local storage.",
                        sourceAdgroupId);
                return;
            }
        } catch (Exception e) {
            LogTool.e("tortanix", "Compare adGroupId failed (config parsing) while reloadConfigFromServer.");
        }
        checkAndGetConfigFromServer(true);
    }

    /**
     * Two checkAndGetConfigFromServer posts can both pass their check before either of these posts
     * runs, because the flag is only set here. Re-checking lets only the first one start a
     * request.
     */
    private void getConfigFromServer(String channel, boolean isReload) {
        mHandler.post(() -> {
            if (hasAlreadyGotConfigFromServer) {
                LogTool.e("tortanix", "already called get sdk config from server previously during this launch.");
                return;
            }
            // Both flags are set before the request. hasAlreadyGotConfigFromServer stays true even
            // if the request fails, so no retry happens this launch without ignoreRecentLauncher.
            hasAlreadyGotConfigFromServer = true;
            isLoadingConfig = true;
            String androidAdvertisingId;
            try {
                androidAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(ZenApp.INSTANCE.getApplication())
                        .getId();
            } catch (Exception e) {
                LogTool.e("tortanix", "Get advertisingId exception : " + e.getLocalizedMessage());
                // The request is still sent, with an empty advertising id.
                androidAdvertisingId = "";
            }
            JsonObject deviceInfoJsonObject = new SdkConfigLoader.ParamBuilder(ZenApp.INSTANCE.getApplication())
                    .setChannel(channel)
                    .setAdvertisingId(androidAdvertisingId)
                    .setUserId(ZenRuntimeProperties.getUserId())
                    .build();
            new SdkConfigLoader(getConfigApiUrl()).
                    loadConfig(deviceInfoJsonObject, (requestSuccess, result, reason) -> {
                        try {
                            if (requestSuccess && result != null) {
                                // Only the raw text is stored. The map and coreConfig keep the
                                // values loaded at init until a later init reads it.
                                setLocalStoredConfig(result.toString());
                            } else {
                                LogTool.e("tortanix", "Request sdk config fatal error : " + reason);
                            }
                            String event = isReload ? "sdk_config_reloaded" : "sdk_config_loaded";
                            SDKTracker tracker = new SDKTracker(event);
                            // A reason is attached only to failed requests.
                            if (!requestSuccess && reason != null) {
                                tracker.addProperty("reason", reason);
                            }
                            tracker.addProperty("timeConsumingFromTortaNixInit",
                                    ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit(event));
                            tracker.send();
                        } catch (Exception e) {
                            LogTool.e("tortanix", e.getLocalizedMessage());
                        }
                        // Posted outside the try, so subscribers are told even when storing or
                        // tracking threw. On failure the result may be null. Being sticky, the
                        // last event also reaches subscribers that register later.
                        EventBus.getDefault().postSticky(new SdkConfigLoadedEvent(result));
                        // Cleared last, so a fetch asked for during the callback is still skipped.
                        isLoadingConfig = false;
                    });
        });
    }

    /**
     * Primitives show their JSON text, so a string keeps its quotes. Objects and arrays become
     * buttons whose nested list is built only when clicked, one level at a time. JsonNull matches
     * no branch and becomes the error item.
     */
    private ListItem createItemByJsonElement(String key, JsonElement element) {
        if (element.isJsonPrimitive()) {
            return new BasicInfoItem(key, element.toString());
        } else if (element.isJsonObject()) {
            return new ButtonItem(key, v ->
                    ZenCommonListActivity.startCommonListActivity(createItemsByJsonObject(element.getAsJsonObject()),
                            key, v.getContext()));
        } else if (element.isJsonArray()) {
            return new ButtonItem(key, v ->
                    ZenCommonListActivity.startCommonListActivity(createItemsByJsonArray(element.getAsJsonArray()),
                            key, v.getContext()));
        } else {
            return new BasicInfoItem("Error", "Unknown type of json element.");
        }
    }

    private List<ListItem> createItemsByJsonObject(JsonObject jsonObject) {
        List<ListItem> listItems = new ArrayList<>();
        for (String key : jsonObject.keySet()) {
            listItems.add(createItemByJsonElement(key, jsonObject.get(key)));
        }
        return listItems;
    }

    private List<ListItem> createItemsByJsonArray(JsonArray jsonArray) {
        List<ListItem> listItems = new ArrayList<>();
        // Array positions become the labels, for example "0" and "1".
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonElement = jsonArray.get(i);
            listItems.add(createItemByJsonElement(String.valueOf(i), jsonElement));
        }
        return listItems;
    }

    List<ListItem> createSDKConfigItems(Context context) {
        List<ListItem> items = new ArrayList<>();
        // Items follow the map's iteration order, not the order of the source file.
        for (Map.Entry<String, JsonObject> entry : sdkConfig.entrySet()) {
            items.add(createItemByJsonElement(entry.getKey(), entry.getValue()));
        }
        return items;
    }

    public List<ListItem> getDebugItems(Context context) {
        List<ListItem> items = new ArrayList<>();
        items.add(new CheckBoxItem("禁止服务器拉取config", KEY_DISABLE_LOAD_SDK_CONFIG,
                getDisableLoadConfigFromServer(), (view, checked) -> {
            // The setter posts to the handler, so the flag changes shortly after the box is
            // ticked.
            setDisableLoadConfigFromServer(checked);
            return null;
        }));
        items.add(new ButtonItem("SDK Config", v -> ZenCommonListActivity.startCommonListActivity(
                createSDKConfigItems(v.getContext()), "SDK Config",
                v.getContext())));
        items.add(new ButtonItem("Reload SDK config from server", v -> {
            // The dialog uses the context passed to getDebugItems, not the clicked view's.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
            builder.setTitle("Input adgroupId: ");
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(input);

            builder.setPositiveButton("Reload", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The number input type does not prevent empty text. Empty text makes
                        // parseInt throw, which is logged, and no reload happens.
                        int adgroupId = Integer.parseInt(input.getText().toString());
                        ZenConfigManager.getInstance().reloadConfigFromServer(adgroupId);
                    } catch (Exception e) {
                        LogTool.e("tortanix", e.getLocalizedMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

            builder.show();
        }));
        return items;
    }
}
