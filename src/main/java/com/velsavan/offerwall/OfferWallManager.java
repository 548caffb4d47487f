package com.velsavan.offerwall;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.offerwall.adapter.DTOfferWallAdapter;
import com.velsavan.offerwall.adapter.OfferWallAdapter;
import com.velsavan.offerwall.cache.OfferWallCacheManager;
import com.velsavan.offerwall.config.OfferWallConfig;
import com.velsavan.offerwall.config.OfferWallShowOptions;
import com.velsavan.offerwall.listener.OfferWallListener;
import com.velsavan.offerwall.listener.OfferWallRewardListener;
import com.velsavan.offerwall.listener.OfferWallStartCallback;
import com.velsavan.offerwall.model.OfferWallError;
import com.velsavan.offerwall.model.OfferWallRewardResult;
import com.velsavan.offerwall.model.VirtualCurrencyOptions;
import com.velsavan.offerwall.ui.OfferWallDebugActivity;
import com.velsavan.tracking.manager.TKInternalManager;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * OfferWall Module Implementation.
 */
public class OfferWallManager extends SDKModule {
    
    private static final String TAG = OfferWallConstants.LOG_TAG;
    
    // Configuration
    private OfferWallConfig config;
    
    // Adapter
    private OfferWallAdapter adapter;
    
    // Cache manager
    private OfferWallCacheManager cacheManager;
    
    // User listeners
    private OfferWallListener offerWallListener;
    private OfferWallRewardListener rewardListener;
    
    // State management
    private boolean isInitialized = false;
    private boolean isEnabled = true;
    
    /**
     * Private constructor (created by SDKModule.getOrCreateModuleByType()).
     */
    private OfferWallManager() {
    }
    
    /**
     * Get singleton instance via SDKModule registry.
     */
    public static OfferWallManager getInstance() {
        // The constructor is private, so this registry lookup is the only way to get an instance.
        return SDKModule.getOrCreateModuleByType(ModuleType.ZENOfferWall, OfferWallManager.class);
    }
    
    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENOfferWall;
    }
    
    @Override
    public String getModuleVersion() {
        return ZenApp.getSdkVersion();
    }
    
    @Override
    public boolean isReady() {
        // All four must hold, so setEnabled(false) makes the module not ready even after a
        // successful start().
        return isEnabled && isInitialized && adapter != null && adapter.isInitialized();
    }
    
    @Override
    public String dumpModuleStatus() {
        return super.dumpModuleStatus() + 
               ",isInitialized: " + isInitialized + 
               ",isEnabled: " + isEnabled +
               ",hasConfig: " + (config != null) +
               ",adapterInitialized: " + (adapter != null && adapter.isInitialized()) +
               ",cacheStatus: " + (cacheManager != null ? cacheManager.getCacheStatus() : "null");
    }
    
    @Override
    public void showDebugView(Activity activity) {
        if (activity == null) {
            LogTool.e(TAG, "showDebugView failed, activity is null");
            return;
        }
        // Posting to the UI thread lets this be called from any thread. On the UI thread it runs
        // immediately.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, OfferWallDebugActivity.class);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        });
    }
    
    @Override
    public ZenModuleValidationResult validateModule() {
        ZenModuleValidationResult result = new ZenModuleValidationResult();
        
        // Only the first matching cause is reported. A missing config hides every other cause, and
        // any case not covered by the first two, including a disabled module, is reported as the
        // adapter message.
        if (!isReady()) {
            if (config == null) {
                result.addIssue("OfferWall not configured", "");
            } else if (!isInitialized) {
                result.addIssue("OfferWall not initialized", "");
            } else {
                result.addIssue("OfferWall adapter not ready", "");
            }
        }
        
        return result;
    }
    
    @Override
    public List<Class<? extends SDKModule>> getDependencies() {
        List<Class<? extends SDKModule>> dependencies = new ArrayList<>();
        // trackEvent sends events through the tracking module, so that module is declared as a
        // dependency.
        dependencies.add(TKManager.class);
        return dependencies;
    }
    
    /**
     * Sets up the adapter, the cache manager and the EventBus registration
     * when the application is created, so configure() and start() can be called afterwards.
     */
    @Override
    public void initOnApplicationCreated(Application application) {
        super.initOnApplicationCreated(application);
        
        LogTool.d(TAG, "initOnApplicationCreated: " + application);
        
        // Initialize adapter early so it can receive configure() and start() calls
        if (adapter == null) {
            adapter = new DTOfferWallAdapter(this);
        }
        
        // Initialize cache manager
        if (cacheManager == null) {
            cacheManager = new OfferWallCacheManager(application);
        }
        
        // Register with EventBus for cross-library communication
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    
    // ======================== Configuration ========================
    
    /**
     * Configure OfferWall with settings.
     * This MUST be called before start().
     */
    public void configure(OfferWallConfig config) {
        if (config == null) {
            LogTool.e(TAG, "Cannot configure with null config");
            return;
        }
        
        LogTool.i(TAG, "Configuring OfferWall");
        this.config = config;
    }
    
    /**
     * Start and initialize the OfferWall SDK.
     * Must be called after configure().
     * 
     * @param activity The activity context for initialization
     * @param callback Callback for initialization result
     */
    public void start(Activity activity, OfferWallStartCallback callback) {
        // With no callback there is nowhere to report a failure, so this path only logs. Every
        // later failure goes to the callback.
        if (callback == null) {
            LogTool.e(TAG, "Start callback cannot be null");
            return;
        }
        
        if (activity == null) {
            LogTool.e(TAG, "Activity cannot be null");
            // Code 1002 is used for bad arguments or a missing config, and 1001 for a module that
            // is not set up or not started.
            callback.onFailure(new OfferWallError(1002,
                "Activity cannot be null"));
            return;
        }
        
        if (config == null) {
            LogTool.e(TAG, "Cannot start - not configured. Call configure() first");
            callback.onFailure(new OfferWallError(OfferWallError.ErrorCode.INVALID_CONFIGURATION,
                "OfferWall not configured. Call configure() first."));
            return;
        }
        
        // A null adapter means initOnApplicationCreated() has not run.
        if (adapter == null) {
            LogTool.e(TAG, "Cannot start - adapter not initialized");
            callback.onFailure(new OfferWallError(OfferWallError.ErrorCode.NOT_INITIALIZED,
                "Module not properly initialized. Ensure Application.onCreate() has been called."));
            return;
        }
        
        LogTool.i(TAG, "Starting OfferWall with activity: " + activity.getClass().getSimpleName());

        // Sync current runtime userId into config if not explicitly set.
        // updateUserId() may already have stored the value on config; this
        // fallback only kicks in when config.userId is still null/empty.
        if (config.getUserId() == null || config.getUserId().isEmpty()) {
            // On the first start isInitialized is still false, so this only writes the config
            // handed to adapter.start() below. The runtime userId may itself be null.
            updateUserId(ZenRuntimeProperties.getUserId());
        }

        // Grant GDPR consent when the SDK's consent flow is enabled, the user has given consent
        // and config has none yet. The CCPA string stored on the config is kept.
        if (!config.hasGdprConsent() && ZenApp.INSTANCE.isGDPRConsentFlowEnabled()
                && ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent()) {
            updateConsent(true, config.getCcpaPrivacyString());
        }
        
        // Delegate to adapter
        adapter.start(activity, config, new OfferWallStartCallback() {
            @Override
            public void onSuccess() {
                // isInitialized is set only here. A failure leaves it false, so start() can be
                // called again.
                isInitialized = true;
                
                // Mark cache as loaded
                if (cacheManager != null) {
                    cacheManager.markLoaded();
                }
                
                LogTool.i(TAG, "OfferWall started successfully");
                
                // Track initialization event
                JsonObject params = new JsonObject();
                if (config != null) {
                    params.addProperty("appId", config.getAppId());
                    params.addProperty("userId", config.getUserId());
                }
                trackEvent(OfferWallConstants.Events.INITIALIZED, params);
                
                // trackEvent catches its own exceptions, so a tracking failure cannot stop
                // onSuccess from being called.
                callback.onSuccess();
            }
            
            @Override
            public void onFailure(OfferWallError error) {
                LogTool.e(TAG, "OfferWall start failed: " + error.getMessage());
                callback.onFailure(error);
            }
        });
    }
    
    // ======================== Show ========================
    
    /**
     * Show the OfferWall with a placement.
     * 
     * @param placement The placement identifier
     * @param options Display options
     */
    public void show(String placement, OfferWallShowOptions options) {
        // Name reported to the listener; the adapter receives the placement as given
        String placementName = placement != null ? placement : "default";
        
        // Before start() succeeds, the failure reaches only offerWallListener. With no listener
        // set, it is only logged.
        if (!isInitialized) {
            LogTool.e(TAG, "Cannot show - not initialized");
            OfferWallError error = new OfferWallError(OfferWallError.ErrorCode.NOT_INITIALIZED,
                "OfferWall not initialized. Call start() first.");
            if (offerWallListener != null) {
                offerWallListener.onOfferWallDidFail(placementName, error);
            }
            return;
        }
        
        if (options == null) {
            options = new OfferWallShowOptions.Builder().build();
        }
        
        LogTool.i(TAG, "Showing OfferWall for placement: " + placementName);
        
        // Notify show starting
        if (offerWallListener != null) {
            // onOfferWallWillShow fires before the adapter is asked to show anything.
            offerWallListener.onOfferWallWillShow(placementName);
        }
        
        // Delegate to adapter
        adapter.show(placement, options);
    }
    
    // ======================== Virtual Currency ========================
    
    /**
     * Request virtual currency from unclaimed offers.
     * 
     * @param options Request options
     */
    public void requestVirtualCurrency(VirtualCurrencyOptions options) {
        // Before start() succeeds, the failure reaches only rewardListener. With no listener set,
        // it is only logged.
        if (!isInitialized) {
            LogTool.e(TAG, "Cannot request currency - not initialized");
            OfferWallError error = new OfferWallError(OfferWallError.ErrorCode.NOT_INITIALIZED,
                "OfferWall not initialized");
            if (rewardListener != null) {
                rewardListener.onOfferWallRewardFailed(error);
            }
            return;
        }
        
        if (options == null) {
            options = new VirtualCurrencyOptions.Builder().build();
        }
        
        LogTool.i(TAG, "Requesting virtual currency: " + options);
        
        // Delegate to adapter
        adapter.requestVirtualCurrency(options);
    }
    
    // ======================== State Updates ========================
    
    /**
     * Update user ID after initialization.
     * 
     * @param userId New user ID (null clears it)
     */
    public void updateUserId(String userId) {
        LogTool.i(TAG, "Updating userId: " + (userId != null ? userId : "<cleared>"));
        
        // Update config
        if (config != null) {
            config.setUserId(userId);
        }
        
        // Update adapter if initialized
        if (isInitialized && adapter != null) {
            // Before initialization the adapter is not called, and the value reaches it through
            // config at start().
            adapter.updateUserId(userId);
        } else {
            LogTool.d(TAG, "Not initialized yet - userId will be applied on start()");
        }
    }
    
    /**
     * Update GDPR consent and CCPA privacy string.
     * 
     * @param gdprConsent GDPR consent status
     * @param ccpaPrivacyString CCPA privacy string (optional, can be null)
     */
    public void updateConsent(boolean gdprConsent, String ccpaPrivacyString) {
        LogTool.i(TAG, "Updating consent - GDPR: " + gdprConsent + 
              ", CCPA: " + (ccpaPrivacyString != null ? "provided" : "null"));
        
        // Update config
        if (config != null) {
            // A null CCPA string is stored as null, which clears any previous value.
            config.setGdprConsent(gdprConsent);
            config.setCcpaPrivacyString(ccpaPrivacyString);
        }
        
        // Update adapter if initialized
        if (isInitialized && adapter != null) {
            adapter.updateConsent(gdprConsent, ccpaPrivacyString);
        } else {
            LogTool.d(TAG, "Not initialized yet - consent will be applied on start()");
        }
    }
    
    // ======================== EventBus Subscriptions ========================
    
    /**
     * Handle runtime user ID update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRuntimePropertiesUpdated(ZenRuntimeProperties.RuntimeUserIdUpdated userIdUpdated) {
        updateUserId(userIdUpdated.userId);
    }
    
    // ======================== Listener Management ========================
    
    public void setOfferWallListener(OfferWallListener listener) {
        this.offerWallListener = listener;
    }
    
    public void setRewardListener(OfferWallRewardListener listener) {
        this.rewardListener = listener;
    }
    
    public OfferWallListener getOfferWallListener() {
        return offerWallListener;
    }
    
    public OfferWallRewardListener getRewardListener() {
        return rewardListener;
    }
    
    // ======================== Internal Methods ========================
    
    /**
     * Track internal event using TKInternalManager.
     * 
     * @param eventName Event name
     * @param params Event parameters (can be null)
     */
    public void trackEvent(String eventName, JsonObject params) {
        try {
            // Check if TKManager is initialized before tracking
            if (!TKManager.isIsInitialized()) {
                LogTool.d(TAG, "Tracking not available, skipping event: " + eventName);
                return;
            }
            
            // A params object passed in by the caller is modified in place with the common keys.
            if (params == null) {
                params = new JsonObject();
            }
            
            // Add common parameters
            params.addProperty(OfferWallConstants.EventParams.MODULE, "offerWall");
            params.addProperty(OfferWallConstants.EventParams.SDK_VERSION, getModuleVersion());
            params.addProperty(OfferWallConstants.EventParams.TIMESTAMP, System.currentTimeMillis());
            
            // Use TKInternalManager to track internal SDK events
            TKInternalManager.trackSDKEventWithSdkHttp(new TKEvent(eventName, params));
            
            LogTool.d(TAG, "Track event: " + eventName + ", params: " + params);
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to track event: " + eventName, e);
        }
    }
    
    /**
     * Create event params for placement-based events.
     * 
     * @param placement Placement identifier
     * @return JsonObject with placement parameter
     */
    public JsonObject createPlacementParams(String placement) {
        JsonObject params = new JsonObject();
        params.addProperty(OfferWallConstants.EventParams.PLACEMENT, placement);
        return params;
    }
    
    /**
     * Create event params for error events.
     * 
     * @param error OfferWallError object
     * @return JsonObject with error parameters
     */
    public JsonObject createErrorParams(OfferWallError error) {
        JsonObject params = new JsonObject();
        if (error.getErrorMessage() != null) {
            params.addProperty(OfferWallConstants.EventParams.ERROR, error.getMessage());
        }
        // error must be non-null. The code is always written, and the message only when present.
        params.addProperty(OfferWallConstants.EventParams.ERROR_CODE, error.getErrorCode());
        return params;
    }
    
    /**
     * Create event params for reward events.
     * 
     * @param result OfferWallRewardResult object
     * @return JsonObject with reward parameters
     */
    public JsonObject createRewardParams(OfferWallRewardResult result) {
        JsonObject params = new JsonObject();
        // result must be non-null. Placement and transaction id are written only when they are
        // non-null.
        params.addProperty(OfferWallConstants.EventParams.AMOUNT, result.getDeltaOfCoins());
        params.addProperty(OfferWallConstants.EventParams.CURRENCY_ID, result.getCurrencyId());
        params.addProperty(OfferWallConstants.EventParams.CURRENCY_NAME, result.getCurrencyName());
        if (result.getPlacementId() != null) {
            params.addProperty(OfferWallConstants.EventParams.PLACEMENT, result.getPlacementId());
        }
        if (result.getTransactionId() != null) {
            params.addProperty(OfferWallConstants.EventParams.TRANSACTION_ID, result.getTransactionId());
        }
        return params;
    }
    
    // ======================== Getters ========================
    
    public OfferWallConfig getConfig() {
        return config;
    }

    public OfferWallCacheManager getCacheManager() {
        return cacheManager;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after the call is logged.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
