/*
 * Runs TradPlus both as a partner and as its own mediation provider, initialising it in stages. If
 * the SDK is already up, initialize reports success at once. Otherwise it stores the partner and
 * listener, registers with EventBus, and starts the flow. When consent is missing and the AL
 * consent flow is on, the flow first waits for a ZenALSDKInitialized event or a 12 s timeout. It
 * then waits for an Adjust ID, which can come from runtime properties, an Adjust callback, a
 * runtime update event, or another 12 s timeout. Once an ID is known it becomes the TradPlus user
 * id, and initSdk is called. Volatile flags let whichever callback in a race arrives first move
 * the flow on, while the others return.
 */
package com.velsavan.ad.adapter.tradplus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnAdidReadListener;
import com.google.gson.JsonObject;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.TradPlusSdk;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.tradplus.ad.TradPlusBannerInstance;
import com.velsavan.ad.adapter.tradplus.ad.TradPlusInterInstance;
import com.velsavan.ad.adapter.tradplus.ad.TradPlusRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.message.ZenALSDKInitialized;
import com.velsavan.core.util.AlertDialogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TradPlusPartnerInstance extends PartnerInstance implements MediationProvider {
    private static final String TAG = "tortanix";
    private static final long WAIT_AL_INIT_TIMEOUT_MS = 12000L;
    private static final long WAIT_ADJUST_ID_TIMEOUT_MS = 12000L;
    /**
     * Loaded by reflection so that the test tool library is optional; hasDebugView is true only
     * when this class can be loaded.
     */
    private static final String TEST_TOOL_CLASS_NAME = "com.tradplus.meditaiton.utils.ImportSDKUtil";

    /**
     * Set to true only at the start of initTradPlus and never cleared here; every stage checks it,
     * so initSdk is called at most once per instance.
     */
    private volatile boolean hasInit = false;
    private PartnerInstance.OnInitializeListener initListener;
    private AdPartner partner;
    private volatile boolean isWaitingForALInit = false;
    private volatile boolean isWaitingForAdjustId = false;
    /**
     * Timeouts run on the main looper, and the EventBus handlers use MAIN_ORDERED, so all stage
     * transitions happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean hasRegisteredALInitObserver = false;

    @Override
    public String getPartnerName() { return "tradplus"; }

    @Override
    public String getSDKVersion() { return TradPlusSdk.getSdkVersion(); }

    @Override
    public boolean hasDebugView() { return getTestToolClass() != null; }

    @Override
    public void showDebugView() {
        Activity activity = AdManager.getInstance().getTopActivity();
        if( activity == null ) {
            reportTestToolError("TradPlus test tool requires a foreground Activity", null);
            return;
        }
        if( !TradPlusSdk.getIsInit()) {
            reportTestToolError("TradPlus SDK is not initialized yet", activity);
            return;
        }

        // Prefers the base class's getAdPartner() and falls back to the partner captured in
        // initialize.
        AdPartner partner = getAdPartner() != null ? getAdPartner() : this.partner;
        String appId = partner != null ? partner.appId : null;
        if( appId == null || appId.trim().isEmpty() ) {
            reportTestToolError("TradPlus App ID is empty", activity);
            return;
        }

        Class<?> importSDKUtilClass = getTestToolClass();
        if( importSDKUtilClass == null ) {
            reportTestToolError("TradPlus test tool dependency is unavailable", activity);
            return;
        }

        try {
            // getInstance is static, so it is invoked with a null target.
            Object instance = importSDKUtilClass.getMethod("getInstance").invoke(null);
            importSDKUtilClass.getMethod("showTestTools", Context.class, String.class)
                    .invoke(instance, activity, appId);
        } catch( ReflectiveOperationException | LinkageError exception ) {
            reportTestToolError("Failed to open TradPlus test tool: "+exception.getMessage(), activity);
        }
    }

    private Class<?> getTestToolClass() {
        try {
            return Class.forName(TEST_TOOL_CLASS_NAME);
        } catch( ClassNotFoundException | LinkageError exception ) {
            return null;
        }
    }

    private void reportTestToolError(String message, Activity activity) {
        LogTool.w(TAG, message);
        if( activity != null ) {
            AlertDialogUtil.toastMessage(message, activity);
        }
    }

    @Override
    public boolean initialize(Context appContext, AdPartner partner, PartnerInstance.OnInitializeListener initListener) {
        // Short path: the listener gets true synchronously, and no partner is stored and no
        // EventBus registration is made.
        if( TradPlusSdk.getIsInit() ) {
            LogTool.d(TAG, "TradPlus SDK already initialized");
            initListener.onInitialized(true);
            return true;
        }

        this.partner = partner;
        this.initListener = initListener;

        try {
            // Registration must come before the flow, because the AL and Adjust events drive later
            // stages. The AL event is sticky, so it is redelivered on registration; MAIN_ORDERED
            // queues that delivery, so when initialize runs on the main thread, isWaitingForALInit
            // is already set by the time it arrives.
            if( !EventBus.getDefault().isRegistered(this) ) {
                EventBus.getDefault().register(this);
            }
            startInitFlowAfterConsentCheck();
            return true;
        } catch( Exception e ) {
            LogTool.e(TAG, "TradPlus: initialize exception: " + e.getMessage());
            // Any exception from registration or the synchronous part of the flow is reported as
            // failure.
            initListener.onInitialized(false);
            return false;
        }
    }

    private void applyConsentSettingsIfNeeded() {
        // Called only from the SDK init success listener, so privacy flags are set after initSdk
        // has completed.
        boolean hasConsent = ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent();
        TradPlusSdk.setOpenPersonalizedAd(hasConsent);
        TradPlusSdk.setPrivacyUserAgree(hasConsent);
        if( hasConsent ) {
            TradPlusSdk.setCCPADoNotSell(getContext(), true);
        }
        LogTool.d(TAG, "TradPlus: privacy settings applied, hasConsent=" + hasConsent);
    }

    private void startInitFlowAfterConsentCheck() {
        if( hasInit ) {
            return;
        }

        boolean hasConsent = ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent();
        boolean useAL = ZenApp.INSTANCE.isUseALConsentFlow();
        // Only the combination of no consent plus the AL flow waits for AL; every other case goes
        // straight to the Adjust stage.
        if( !hasConsent && useAL ) {
            waitForALInitWithFallback();
        } else {
            prepareAdjustIdThenInitTradPlus();
        }
    }

    private void waitForALInitWithFallback() {
        // A repeat call while already waiting posts no second timeout.
        if( hasInit || isWaitingForALInit ) {
            return;
        }
        isWaitingForALInit = true;
        if( !hasRegisteredALInitObserver ) {
            hasRegisteredALInitObserver = true;
        }

        // Fallback: if the AL event has not arrived after 12000 ms, init continues anyway; if the
        // event came first, the flag is already false and this returns.
        mainHandler.postDelayed(() -> {
            if( hasInit || !isWaitingForALInit ) {
                return;
            }
            LogTool.w(TAG, "TradPlus: wait AL init timeout, continue TradPlus init.");
            continueAfterALReady("AL init timeout fallback");
        }, WAIT_AL_INIT_TIMEOUT_MS);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onALSDKInitialized(ZenALSDKInitialized event) {
        // Ignores sticky deliveries that arrive when no AL wait is pending, e.g. on registration
        // in the consent path.
        if( !isWaitingForALInit || hasInit ) {
            return;
        }
        continueAfterALReady("AL SDK initialized event");
    }

    private void continueAfterALReady(String reason) {
        if( hasInit ) {
            return;
        }
        // Clearing the flag turns whichever of the event or the timeout comes second into a no-op.
        if( isWaitingForALInit ) {
            isWaitingForALInit = false;
            LogTool.d(TAG, "TradPlus: continue after AL ready: " + reason);
        }
        prepareAdjustIdThenInitTradPlus();
    }

    private void prepareAdjustIdThenInitTradPlus() {
        if( hasInit ) {
            return;
        }

        // A cached Adjust ID skips all waiting.
        String adjustId = ZenRuntimeProperties.getAdjustId();
        if( adjustId != null && !adjustId.isEmpty() ) {
            setTradPlusUserId(adjustId);
            initTradPlus();
            return;
        }

        // Starts at most one Adjust lookup and one timeout per wait. The 12000 ms handler timeout
        // backs up the lookup's own timeout argument.
        if( !isWaitingForAdjustId ) {
            isWaitingForAdjustId = true;
            Adjust.getAdidWithTimeout(getContext(), 10L, new OnAdidReadListener() {
                @Override
                public void onAdidRead(String adid) {
                    if( hasInit || !isWaitingForAdjustId ) {
                        return;
                    }
                    // A null or empty adid still goes on to init, just without a user id.
                    if( adid != null && !adid.isEmpty() ) {
                        LogTool.i(TAG, "TradPlus getAdjust: " + adid);
                        setTradPlusUserId(adid);
                    }
                    resolveAdjustWaitAndInit();
                }
            });

            // The Adjust callback, the runtime update event and this timeout race;
            // resolveAdjustWaitAndInit lets the first one win.
            mainHandler.postDelayed(() -> {
                if( hasInit || !isWaitingForAdjustId ) {
                    return;
                }
                LogTool.w(TAG, "TradPlus: wait adjustId timeout, continue TradPlus init.");
                resolveAdjustWaitAndInit();
            }, WAIT_ADJUST_ID_TIMEOUT_MS);
        }
    }

    private void resolveAdjustWaitAndInit() {
        if( hasInit || !isWaitingForAdjustId ) {
            return;
        }
        // Clearing the flag before init makes later arrivals stop at their own checks.
        isWaitingForAdjustId = false;
        initTradPlus();
    }

    private void initTradPlus() {
        if( hasInit ) {
            return;
        }
        // Set before the context check, so a failed attempt is not retried by later callbacks.
        hasInit = true;

        Context appContext = ZenApp.INSTANCE.getApplication() != null
                ? ZenApp.INSTANCE.getApplication().getApplicationContext()
                : null;
        if( appContext == null ) {
            LogTool.e(TAG, "TradPlus: initialize failed, application context is null");
            if( initListener != null ) {
                initListener.onInitialized(false);
            }
            cleanup();
            return;
        }

        // Registered before initSdk is called. Only the success path reports here: it applies
        // consent, notifies the listener with true, then cleans up.
        TradPlusSdk.setTradPlusInitListener(() -> {
            LogTool.d(TAG, "TradPlus SDK init success");
            applyConsentSettingsIfNeeded();
            if( initListener != null ) {
                initListener.onInitialized(true);
            }
            cleanup();
        });

        TradPlusSdk.initSdk(appContext, partner.appId);
        LogTool.d(TAG, "TradPlus: initSdk called with appId=" + partner.appId);
    }

    /**
     * Dropping the listener makes any later path unable to notify it again; hasInit is left set.
     */
    private void cleanup() {
        initListener = null;
        isWaitingForALInit = false;
        isWaitingForAdjustId = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRuntimeAdjustIdUpdated(ZenRuntimeProperties.RuntimeAdjustIdUpdated event) {
        // Any non-empty ID updates the TradPlus user id, even after init; the event ends the wait
        // only while an Adjust wait is pending.
        String adjustId = event != null ? event.adjustId : null;
        if( adjustId != null && !adjustId.isEmpty() ) {
            setTradPlusUserId(adjustId);
        }
        if( isWaitingForAdjustId && !hasInit ) {
            LogTool.d(TAG, "TradPlus: get adjustId from runtime event: " + adjustId);
            resolveAdjustWaitAndInit();
        }
    }

    private void setTradPlusUserId(String adjustId) {
        if( adjustId == null || adjustId.isEmpty() ) {
            return;
        }
        HashMap<String, String> customMap = new HashMap<>();
        // The ID is passed to TradPlus segmentation under the key "user_id".
        customMap.put("user_id", adjustId);
        SegmentUtils.initCustomMap(customMap);
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        // Unlike the Mintegral adapter, no partner-name check is done; every ad unit given gets a
        // TradPlus instance.
        return new TradPlusInterInstance(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        return new TradPlusRVInstance(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener adInstanceListener) {
        return new TradPlusBannerInstance(adunit, adInstanceListener);
    }

    //mediation provider.
    @Override
    public String getMediationName() {
        return "tradplus";
    }

    @Override
    public List<JsonObject> getMediatedNetworksInfo() {
        // Reports an empty list of mediated networks.
        return Collections.emptyList();
    }

    @Override
    public MediationProvider getMediationProvider() {
        // This instance serves as its own mediation provider.
        return this;
    }

    @Override
    public boolean usesAdapterManagedLoadTimeout() {
        return true;
    }
}
