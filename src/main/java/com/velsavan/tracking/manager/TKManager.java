package com.velsavan.tracking.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.tracking.SDKTracker;
import com.velsavan.core.util.adid.AdvertisingIdClient;
import com.velsavan.tracking.manager.debug.TKDebugManager;
import com.velsavan.tracking.manager.userltv.TKUAC25Recorder;
import com.velsavan.tracking.message.ActivityCreatedMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.ui.TKDebugActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;

/**
 * ZenTracking Manager
 */
public class TKManager extends SDKModule {

    /**
     * Log tag shared by every message from this manager.
     */
    private static final String TAG = "tortanix";

    private final TKProviderManager providerManager = new TKProviderManager();

    /**
     * Static, so the flag belongs to the class, not an instance; the private constructor resets it
     * to false. It is set to true only at the very end of a fully successful
     * initOnApplicationCreated.
     */
    private static boolean isInitialized = false;

    public static boolean isIsInitialized() {
        return isInitialized;
    }

    private boolean isEnabled;
    String advertisingId;
    boolean isLimitAdTrackingEnabled;

    // Protocol
    public static final String ZENTRACKING_PROVIDER_SDK_SHTTP = "sdkHTTP";

    private TKEventDispatcher eventDispatcher;

    private TKManagerEventSender eventSender; // for handling framework events.

    private TKConfigLoader configLoader; // provides config (event and provider models).

    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENTracking;
    }

    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public String dumpModuleStatus() {
        StringBuilder dump = new StringBuilder(super.dumpModuleStatus());

        dump.append(",isInitialized: ").append(isIsInitialized());
        dump.append(",isEnabled: ").append(isEnabled);
        dump.append(",advertisingId: ").append(advertisingId);

        // Providers
        dump.append(",registeredProviders: ");
        dump.append(",");
        dump.append(providerManager.dumpStatus());

        return dump.toString();
    }

    @Override
    public void showDebugView(Activity mainActivity) {
        if (mainActivity == null) {
            LogTool.e(TAG, "showDebugView failed, mainActivity is null, should call init first");
            return;
        }

        // startActivity is posted to the UI thread, so this method may be called from any thread.
        mainActivity.runOnUiThread(() -> safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mainActivity,
                new Intent(mainActivity, TKDebugActivity.class)));
    }

    public static TKManager getInstance() {
        return getOrCreateModuleByType(ModuleType.ZENTracking, TKManager.class);
    }

    private TKManager() {
        isInitialized = false;
    }

    // ========================================

    // Advertising ID
    private void initAdid(Context context) {
        // The lookup runs on the SDK handler, so advertisingId and isLimitAdTrackingEnabled stay
        // null/false until that task completes. Readers such as getAdvertisingId and
        // dumpModuleStatus may see null before then.
        getHandler().post(() -> {
            try {
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                advertisingId = adInfo.getId();
                ZenRuntimeProperties.setGpsAdid(advertisingId);
                LogTool.i(TAG, "initAdid: %s isLimitAdTrackingEnabled: %s", advertisingId, isLimitAdTrackingEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void initOnApplicationCreated(Application application) {
        super.initOnApplicationCreated(application);

        // Guard against a second call. Since the flag is only set after every step succeeds, a
        // call that threw part way leaves it false, and the next call runs the whole sequence
        // again.
        if (isInitialized) {
            LogTool.w(TAG, "TKManager already inited. (duplicated called.)");
            return;
        }

        try {
            String sdkVersion = "0.1.0";
            String sdkMode = isProduction() ? "Production" : "Beta";
            LogTool.i(TAG, "TKManager(%s) initializing in %s mode...", sdkVersion, sdkMode);
            // SDKTracker event sender.
            SDKTracker.setEventSender((eventName, params) -> TKInternalManager.trackSDKEventWithSdkHttp(new TKEvent(eventName, params)));

            // Enabled before anything is dispatched. setEnabled can turn it off later.
            isEnabled = true; // The default status is enabled.
            // Get adid asynchronously.
            initAdid(application);
            // Load Config
            configLoader = new TKConfigLoader();
            // A failed config load is only logged. The steps below still read the loader's
            // provider and event models, so they must cope with whatever the loader holds after a
            // failure.
            if (!configLoader.loadConfig()) {
                LogTool.e(TAG, "TKManager load config failed. ZenTracking will keep working without config.");
            }

            // registerSDKProviders
            providerManager.initWithModels(application, getProviderModelListWithSDKProvider(configLoader));

            // Initialize Event Dispatcher
            eventDispatcher = new TKEventDispatcher(application, providerManager);
            eventDispatcher.initWithEventModels(configLoader.getEventModels());

            if (!isProduction()) {
                TKDebugManager.getInstance().initManager(application); // init TKDebugManager.
            }

            // Register framework events.
            registerCoreEvents();

            // Send auto events.
            eventDispatcher.checkAndSendAutoEvent();

            isInitialized = true;

            LogTool.i(TAG, "TKManager initialized! (Tracking starts working.)");

        } catch (Exception e) {
            // Any exception aborts the rest of init. isInitialized stays false, and the public
            // track methods keep rejecting calls.
            LogTool.e(TAG, "TKManager init failed: %s", e.getLocalizedMessage());
        }
    }

    @Override
    public void initOnActivityCreated(Activity activity) {
        Uri intentData = null;
        try {
            // If getIntent() or getData() throws, intentData stays null and the message is still
            // posted.
            intentData = activity.getIntent().getData();
        } catch (Exception e) {
            // ignored.
        }
        LogTool.i(TAG, "initOnActivityCreated, activity " + activity + " with intent data: " + intentData);
        // A sticky post keeps the latest ActivityCreatedMessage in EventBus, so a subscriber that
        // registers later still receives it. The WeakReference stops that retained message from
        // keeping the activity alive.
        EventBus.getDefault().postSticky(new ActivityCreatedMessage(new WeakReference<>(activity), intentData));
    }

    @Override
    public boolean isReady() {
        // True only when init completed and tracking has not been switched off through setEnabled.
        return isInitialized && isEnabled;
    }

    // ==================  Provider =========================

    /**
     * 按名称获取用户行为数据提供方
     *
     * @param name
     * @return
     */
    public TKProvider getProvider(String name) {
        return providerManager.getProvider(name);
    }

    /**
     * 获取已注册的用户行为数据提供方
     *
     * @return 已注册的用户行为数据提供方列表
     */
    public List<TKProvider> getRegisteredProviders() {
        return providerManager.getRegisteredProviders();
    }

    /**
     * 注册用户行为数据提供方
     *
     * @param provider
     */
    public void registerProvider(TKProvider provider) {
        // Posted to the SDK handler, so the initialized check is made when the task runs, not when
        // this method is called.
        getHandler().post(() -> {
            try {
                if (!isIsInitialized()) {
                    LogTool.e(TAG, "registerProvider can not be called on uninitialized TKManager.");
                    return;
                }

                providerManager.registerProvider(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ===================  Config  =========================


    /**
     * 获取所有预设置的事件名
     *
     * @return 事件名列表
     */
    public List<String> getAllRegisteredEventNames() {
        // A new list on every call. It is empty when the config loader is missing or holds no
        // event models.
        List<String> eventNames = new ArrayList<>();

        if (null != configLoader && configLoader.getEventModels() != null && !configLoader.getEventModels().isEmpty()) {
            for (TKEventModel eventModel : configLoader.getEventModels()) {
                eventNames.add(eventModel.name);
            }
        }

        return eventNames;
    }

    /**
     * 判断事件名是否被注册
     *
     * @param eventName
     * @return true 已被注册, false 没有被注册
     */
    public boolean hasRegisteredEventName(String eventName) {
        // A null or empty name always returns false.
        if (eventName != null && !eventName.isEmpty()) {
            return getAllRegisteredEventNames() != null && getAllRegisteredEventNames().contains(eventName);
        }

        return false;
    }

    // ====================  TOOLS ===========================

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean getIsLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    public String getAndroidId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Handler getHandler() {
        return ZenApp.INSTANCE.getSDKHandler();
    }

    public boolean isProduction() {
        return ZenApp.INSTANCE.isProduction();
    }

    public ExecutorService getExecutorService() {
        return ZenApp.INSTANCE.getExecutorService();
    }
    // ======================= BI methods =================================


    /**
     * 返回附加了SDK内部提供方的提供方列表。（内部调用）
     */
    private List<TKProviderModel> getProviderModelListWithSDKProvider(TKConfigLoader configLoader) {
        // The built-in sdkHTTP provider model. Both URLs are filled from the same server table,
        // once for beta (false) and once for production (true), with the CN flag taken from
        // ZenApp.
        TKProviderModel internalProviderModel = new TKProviderModel();
        internalProviderModel.provider = TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP;
        internalProviderModel.betaUrl = ServerInfo.Servers.getServerInfo(false, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();
        internalProviderModel.prodUrl = ServerInfo.Servers.getServerInfo(true, ZenApp.INSTANCE.isCN()).getSdkBiConfigServerUrl();

        List<TKProviderModel> resultModels = configLoader.getProviderModels();
        // Appended after the configured providers, so it is always the last entry in the returned
        // list.
        resultModels.add(internalProviderModel);
        return resultModels;
    }

    // Validate
    @Override
    public ZenModuleValidationResult validateModule() {
        ZenModuleValidationResult result = new ZenModuleValidationResult();
        // An uninitialized module is reported as an issue; the provider manager then adds its own
        // issues to the same result.
        if (!isInitialized) {
            result.addIssue("ZenTracking is not initialized", "TKManager.init should be called.");
        }

        providerManager.validateModule(result);

        return result;
    }

    // Forwards the new intent to every registered provider.
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);

        for (TKProvider provider : providerManager.getRegisteredProviders()) {
            provider.onNewIntent(activity, intent);
        }
    }

    //====================================

    void registerCoreEvents() {
        // Creates and registers the sender only once. EventBus throws if the same subscriber is
        // registered twice, hence the isRegistered check.
        if (null == eventSender) {
            eventSender = new TKManagerEventSender(getContext(), this, getEventDispatcher());
            if (!EventBus.getDefault().isRegistered(eventSender)) {
                EventBus.getDefault().register(eventSender);
            }
        }
    }

    public TKEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public TKUAC25Recorder getUAC25Recorder() {
        // Requires init to have created eventDispatcher.
        return eventDispatcher.getUAC25Recorder();
    }

    // ================== For outer use ==========================

    public Context getContext() {
        return ZenApp.INSTANCE.getApplication();
    }

    /**
     * 开启或暂停ZenTracking的运行（包含数据更新和数据提交）功能
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // Not posted to the handler. Tasks already queued by the track methods read this flag when
        // they run, so turning it off also drops work that is still queued.
        isEnabled = enabled;
        LogTool.i(TAG, "TKManager.setEnabled: " + enabled);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Check and Send user active events, should call with non-null userId when switching accounts
     * or creating new accounts.
     * <p>
     * Parameters:
     *
     * @param userId - id of the user (account).
     */
    public void sendUserActEventsByUserId(String userId) {
        // Unlike the track methods, this task checks neither isInitialized nor isEnabled; it only
        // needs a dispatcher.
        getHandler().post(() -> {
            if (null == eventDispatcher) {
                LogTool.e(TAG, "checkAndSendUserActEvents failed, eventDispatcher ");
                return;
            }

            // The user id is stored in ZenRuntimeProperties before the dispatcher sends the active
            // events.
            ZenRuntimeProperties.setUserId(userId);
            eventDispatcher.checkAndSendUserActEvents(userId);
        });
    }

    /**
     * trackStandardPurchase
     * <p>
     * Parameters:
     *
     * @param value  - the monetary amount of the purchase, as a decimal. Format in standard floating point representation (e.g. "2.99").
     * @param params - supplied as a dictionary during an event call to pass in added properties about the event
     */
    public void trackStandardPurchase(float value, String currency, JsonObject params) {
        // Each track method posts its work to the SDK handler, so the initialized and enabled
        // checks are made when the task runs, not when it is called. A call made before init
        // finishes is dropped with an error log if init is still not done when the task executes.
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardPurchase failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardPurchase ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardPurchase(value, currency, params);
        });
    }

    /**
     * trackStandardVirtualCurrency
     * <p>
     * Parameters:
     *
     * @param currencyType  - the name of the currency, e.g. "Gold"
     * @param currencyValue - the amount of currency spent, e.g. "300"
     * @param spentOn       - descriptive name of item (if any) purchased with the virtual currency. e.g. "Magic Sword"
     * @param params        - supplied as a dictionary during an event call to pass in added properties about the event
     */
    public void trackStandardVirtualCurrency(String currencyType, float currencyValue, String spentOn, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardVirtualCurrency failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardVirtualCurrency ignored, TKManager is not enabled.");
                return;
            }

            // Negative amounts are dropped. Zero is passed through.
            if (currencyValue < 0) {
                LogTool.d(TAG, "trackStandardVirtualCurrency ignored, value is null.");
                return;
            }

            eventDispatcher.trackStandardVirtualCurrency(currencyType, currencyValue, spentOn, params);
        });
    }

    /**
     * trackStandardLevelAchieved
     * <p>
     * Parameters:
     *
     * @param level  - level identifier
     * @param params - supplied as a dictionary during an event call to pass in added properties about the event
     */
    public void trackStandardLevelAchieved(int level, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardLevelAchieved failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardLevelAchieved ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardLevelAchieved(level, params);
        });
    }

    /**
     * trackStandardLevelEnd
     * <p>
     * Parameters:
     *
     * @param level  - level identifier
     * @param success   - result from the match, false is loss, true is win
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardLevelEnd(int level, boolean success, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardLevelEnd failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardLevelEnd ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardLevelEnd(level, success, params);
        });
    }

    /**
     * trackStandardAdImpression
     * <p>
     * Parameters:
     *
     * @param adType   - The click impression ad type
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardAdImpression(String adType, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdImpression failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdImpression ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdImpression(adType, params);
        });
    }

    /**
     * trackStandardAdClick
     * <p>
     * Parameters:
     *
     * @param adType   - The click ad type
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardAdClick(String adType, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdClick failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdClick ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdClick(adType, params);
        });
    }

    /**
     * trackStandardAdIvPlay
     * <p>
     * Parameters:
     *
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardAdIvPlay(JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdIvPlay failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdIvPlay ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdIvPlay(params);
        });
    }

    /**
     * trackStandardAdRvPlay
     * <p>
     * Parameters:
     *
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardAdRvPlay(JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardAdRvPlay failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardAdRvPlay ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardAdRvPlay(params);
        });
    }

    /**
     * trackStandardTutorialBegin
     * <p>
     * Parameters:
     *
     * @param tutorialId   - identifier
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardTutorialBegin(String tutorialId, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardTutorialBegin failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardTutorialBegin ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardTutorialBegin(tutorialId, params);
        });
    }

    /**
     * trackStandardTutorialComplete
     * <p>
     * Parameters:
     *
     * @param tutorialId   - identifier
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardTutorialComplete(String tutorialId, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardTutorialComplete failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardTutorialComplete ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardTutorialComplete(tutorialId, params);
        });
    }

    /**
     * trackStandardUnlockAchievement
     * <p>
     * Parameters:
     *
     * @param achievementId   - identifier
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardUnlockAchievement(String achievementId, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardUnlockAchievement failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardUnlockAchievement ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardUnlockAchievement(achievementId, params);
        });
    }

    /**
     * trackStandardCompleteRegistration
     * <p>
     * Parameters:
     *
     * @param method   - identifier
     * @param params   - supplied as a dictionary during an event call to pass in added properties about the event
     */

    public void trackStandardCompleteRegistration(String method, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackStandardCompleteRegistration failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackStandardCompleteRegistration ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackStandardCompleteRegistration(method, params);
        });
    }

    /**
     * trackEvent
     * <p>
     * Parameters:
     *
     * @param eventName - name of the Event, e.g. "Triggered Big Quest". Should ideally be capitalized and spaced like this.
     * @param params    - supplied as a dictionary during an event call to pass in added properties about the event
     */
    public void trackEvent(String eventName, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackEvent failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackEvent ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackEvent(eventName, params);
        });
    }

    /**
     * trackOnlyOnceEvent
     * <p>
     * Parameters:
     *
     * @param eventName - name of the Event, e.g. "Triggered Big Quest". Should ideally be capitalized and spaced like this.
     * @param params    - supplied as a dictionary during an event call to pass in added properties about the event
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject params) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackOnlyOnceEvent failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackOnlyOnceEvent ignored, TKManager is not enabled.");
                return;
            }

            eventDispatcher.trackOnlyOnceEvent(eventName, params);
        });
    }

    /**
     * trackEventByProvider
     *
     * @param providerName
     * @param event
     */
    public void trackEventByProvider(String providerName, TKEvent event) {
        getHandler().post(() -> {
            if (!isInitialized) {
                LogTool.e(TAG, "trackEventByProvider failed, should call initialize first.");
                return;
            }

            if (!isEnabled) {
                LogTool.d(TAG, "trackEventByProvider ignored, TKManager is not enabled.");
                return;
            }

            // Returns whatever the provider manager holds for this name; it is passed to the
            // dispatcher unchanged, even when no provider is registered under that name.
            TKProvider provider = getProvider(providerName);
            LogTool.d(TAG, "trackEventByProvider: %s (%s) eventName: %s, param: %s", providerName, provider, event.getName(), event.getParameters().toString());
            eventDispatcher.trackEventByProvider(provider, null, event);
        });
    }

    /**
     * Logs the call, then starts the activity. A null intent returns without starting anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
