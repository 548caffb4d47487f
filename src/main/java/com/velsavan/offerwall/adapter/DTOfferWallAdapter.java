/*
 * Wraps the OfferWall SDK behind the OfferWallAdapter contract and forwards its events to an
 * OfferWallManager. start() validates the config, then pushes the user ID and consent into the SDK
 * and calls OfferWall.start; only after that call returns do show() and requestVirtualCurrency()
 * do anything. Two nested listener adapters receive SDK callbacks, convert them to this library's
 * models, and hop to the main thread before calling the manager's listeners and trackEvent. The
 * manager and this adapter are both held weakly, so once either is collected, later events are
 * dropped without error.
 */
package com.velsavan.offerwall.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.OfferWall;
import com.fyber.fairbid.ads.offerwall.OfferWallListener;
import com.fyber.fairbid.ads.offerwall.ShowOptions;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions;
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse;
import com.fyber.fairbid.internal.VirtualCurrencySettings;
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.offerwall.OfferWallManager;
import com.velsavan.offerwall.config.OfferWallConfig;
import com.velsavan.offerwall.config.OfferWallShowOptions;
import com.velsavan.offerwall.listener.OfferWallStartCallback;
import com.velsavan.offerwall.model.OfferWallError;
import com.velsavan.offerwall.model.OfferWallRewardResult;
import com.velsavan.offerwall.model.VirtualCurrencyOptions;

import java.lang.ref.WeakReference;

/**
 * Launcher Offer Wall adapter for the DT SDK.
 * <p>
 * This class wraps the DT SDK's OfferWall API and provides:
 * - Offer Wall initialization with validation
 * - Show/close event handling
 * - Virtual currency integration
 * - GDPR/CCPA consent management
 * - User ID management
 */
public class DTOfferWallAdapter implements OfferWallAdapter {

    /**
     * One log tag is shared by the outer class and both nested listeners, so all their output can
     * be filtered together.
     */
    private static final String TAG = "[ZenOfferWall]";

    /**
     * Bound to the main looper, so anything posted through notifyOnMainThread runs on the UI
     * thread whatever thread the SDK called back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this adapter does not keep the manager alive; getManager() then returns null
     * and every callback path checks for that.
     */
    private WeakReference<OfferWallManager> managerRef;
    /**
     * Assigned only after validation passes; updateConsent and updateUserId write into it, and
     * requestVirtualCurrency reads its security token.
     */
    private OfferWallConfig currentConfig;
    private String currentPlacementId;
    /**
     * Becomes true once OfferWall.start returns without throwing; a later start that fails or is
     * rejected by validation does not set it back to false.
     */
    private boolean isInitialized = false;

    /**
     * Both listeners are created once in the constructor, so every start call hands the SDK the
     * same instances.
     */
    private DTOfferWallListenerAdapter offerWallListener;
    private DTVirtualCurrencyListenerAdapter virtualCurrencyListener;

    public DTOfferWallAdapter(OfferWallManager manager) {
        this.managerRef = new WeakReference<>(manager);
        this.offerWallListener = new DTOfferWallListenerAdapter(this);
        this.virtualCurrencyListener = new DTVirtualCurrencyListenerAdapter(this);
    }

    /**
     * Order matters here: the user ID and consent are set before OfferWall.start, and the virtual
     * currency settings are passed into that same call. For example, a token with the
     * advertising-ID flag off takes the second branch, with false.
     */
    @Override
    public void start(Activity activity, OfferWallConfig config, OfferWallStartCallback userCallback) {
        LogTool.i(TAG, "Starting OfferWall with config: " + config);

        // Validate config
        OfferWallError validationError = config.validate();
        // A rejected config leaves currentConfig and isInitialized exactly as they were before
        // this call.
        if (validationError != null) {
            LogTool.e(TAG, "Configuration validation failed: " + validationError.getMessage());
            notifyOnMainThread(() -> userCallback.onFailure(validationError));
            return;
        }

        // Stored before any SDK call, so the config is kept even if OfferWall.start later throws.
        this.currentConfig = config;

        try {
            // Set userId if provided (before OfferWall.start())
            if (config.getUserId() != null) {
                LogTool.d(TAG, "Setting userId: " + config.getUserId());
                // A null userId skips this call, so any user ID set earlier in the SDK stays in
                // place.
                OfferWall.setUserId(config.getUserId());
            }

            // Apply GDPR/CCPA consent (before OfferWall.start())
            applyConsent(config);

            // Prepare VirtualCurrency settings if configured; they are passed to OfferWall.start()
            VirtualCurrencySettings vcSettings = null;
            // The presence of a security token alone decides whether virtual currency is set up;
            // the shared listener receives its results.
            if (config.getVirtualCurrencySecurityToken() != null) {
                LogTool.d(TAG, "Configuring VirtualCurrency with security token");
                vcSettings = new VirtualCurrencySettings(
                        config.getVirtualCurrencySecurityToken(),
                        virtualCurrencyListener
                );
            }

            // Start Offer Wall with all settings in single call
            LogTool.i(TAG, "Calling OfferWall.start()");
            // The four-argument start below has no advertising-ID flag, so it is used only when
            // neither a security token nor the flag is configured.
            if (vcSettings != null && config.isDisableAdvertisingId()) {
                // Reached only with a token and the flag on, so the flag value passed here is
                // true.
                OfferWall.start(
                        activity,
                        config.getAppId(),
                        offerWallListener,
                        config.getSaltToken(),
                        config.isDisableAdvertisingId(),
                        vcSettings
                );
            } else if (vcSettings != null) {
                // Token present but advertising ID left enabled, so false is passed explicitly.
                OfferWall.start(
                        activity,
                        config.getAppId(),
                        offerWallListener,
                        config.getSaltToken(),
                        false,
                        vcSettings
                );
            } else if (config.isDisableAdvertisingId()) {
                // No security token here, so vcSettings is null; the flag still reaches the SDK.
                OfferWall.start(
                        activity,
                        config.getAppId(),
                        offerWallListener,
                        config.getSaltToken(),
                        true,
                        vcSettings
                );
            } else {
                // Neither a token nor the flag is set, so the shorter overload is used.
                OfferWall.start(
                        activity,
                        config.getAppId(),
                        offerWallListener,
                        config.getSaltToken()
                );
            }

            isInitialized = true;
            // Success here means only that the start call returned without throwing.
            notifyOnMainThread(userCallback::onSuccess);

        } catch (Exception e) {
            LogTool.e(TAG, "Failed to start OfferWall", e);
            // Any exception is reported as UNKNOWN, with the exception kept as the cause and its
            // message added to the text.
            OfferWallError error = new OfferWallError(OfferWallError.ErrorCode.UNKNOWN,
                    "Start failed: " + e.getMessage(), e);
            notifyOnMainThread(() -> userCallback.onFailure(error));
        }
    }

    @Override
    public void show(String placementId, OfferWallShowOptions options) {
        // Returns without calling any listener, so a caller gets no failure event when showing
        // before a successful start.
        if (!isInitialized) {
            LogTool.e(TAG, "Cannot show OfferWall - not initialized");
            return;
        }

        // Store placement for callbacks
        this.currentPlacementId = placementId;

        LogTool.i(TAG, "Showing OfferWall for placement: " + currentPlacementId);

        // Null means the SDK's default placement; any non-null string, even an empty one, is
        // passed through as a placement.
        boolean hasCustomPlacement = placementId != null;
        // Options count only when they differ from defaults. For example, closeOnRedirect false
        // with no custom params is treated as no options at all.
        boolean hasShowOptions = options != null &&
                (options.isCloseOnRedirect() || !options.getCustomParams().isEmpty());

        // Neither a placement nor non-default options, so the plain overload is used.
        if (!hasCustomPlacement && !hasShowOptions) {
            OfferWall.show();
            return;
        }

        if (hasShowOptions) {
            ShowOptions showOptions = new ShowOptions(
                    options.isCloseOnRedirect(),
                    options.getCustomParams()
            );

            if (hasCustomPlacement) {
                // Placement and options together.
                OfferWall.show(showOptions, placementId);
            } else {
                // Options but no placement, so the default placement is shown.
                OfferWall.show(showOptions);
            }
        } else {
            // Placement only; the placement overload needs a ShowOptions, so a default instance is
            // passed.
            OfferWall.show(new ShowOptions(), placementId);
        }
    }

    /**
     * Unlike applyConsent, this always sends a GDPR value and does not check isInitialized, so
     * consent can be changed before or after start.
     */
    @Override
    public void updateConsent(boolean gdprConsent, String ccpaPrivacyString) {
        LogTool.i(TAG, "Updating consent - GDPR: " + gdprConsent + ", CCPA: " + 
                (ccpaPrivacyString != null ? "provided" : "null"));

        // DT OfferWall uses GDPR and CCPA consent objects directly
        OfferWall.setConsent(new OfferWallPrivacyConsent.GDPR(gdprConsent));
        // A null or empty CCPA string sends nothing, so the SDK keeps any CCPA value set earlier.
        if (ccpaPrivacyString != null && !ccpaPrivacyString.isEmpty()) {
            OfferWall.setConsent(new OfferWallPrivacyConsent.CCPA(ccpaPrivacyString));
        }

        // The config stores the CCPA string even when it is null or empty, so it can differ from
        // what the SDK last received.
        if (currentConfig != null) {
            currentConfig.setGdprConsent(gdprConsent);
            currentConfig.setCcpaPrivacyString(ccpaPrivacyString);
        }
    }

    /**
     * Apply GDPR and CCPA consent settings from config.
     */
    private void applyConsent(OfferWallConfig config) {
        LogTool.d(TAG, "Applying consent - GDPR: " + 
                (config.hasGdprConsent() ? config.isGdprConsent() : "not set") + 
                ", CCPA: " + 
                (config.getCcpaPrivacyString() != null ? "provided" : "null"));

        // DT OfferWall uses GDPR and CCPA consent objects directly
        if (config.hasGdprConsent()) {
            // GDPR is sent only when the config marks it as set; otherwise the SDK's own default
            // or an earlier value applies.
            OfferWall.setConsent(new OfferWallPrivacyConsent.GDPR(config.isGdprConsent()));
        }
        if (config.getCcpaPrivacyString() != null && !config.getCcpaPrivacyString().isEmpty()) {
            OfferWall.setConsent(new OfferWallPrivacyConsent.CCPA(config.getCcpaPrivacyString()));
        }
    }

    @Override
    public void updateUserId(String userId) {
        LogTool.i(TAG, "Updating userId: " + (userId != null ? userId : "<cleared>"));
        // Passing null is meant to clear the ID; this call does not check whether start has run.
        OfferWall.setUserId(userId);
        if (currentConfig != null) {
            currentConfig.setUserId(userId);
        }
    }

    /**
     * Both guards report through the reward listener, on the main thread, rather than throwing;
     * with no manager or listener the request is dropped silently.
     */
    @Override
    public void requestVirtualCurrency(VirtualCurrencyOptions options) {
        if (!isInitialized) {
            LogTool.e(TAG, "Cannot request virtual currency - not initialized");
            OfferWallManager manager = getManager();
            if (manager != null && manager.getRewardListener() != null) {
                notifyOnMainThread(() -> manager.getRewardListener().onOfferWallRewardFailed(
                        new OfferWallError(OfferWallError.ErrorCode.NOT_INITIALIZED,
                                "SDK not initialized")));
            }
            return;
        }

        // Uses the same token test that start used to decide whether virtual currency settings
        // were built.
        if (currentConfig == null || currentConfig.getVirtualCurrencySecurityToken() == null) {
            LogTool.e(TAG, "Virtual currency not configured");
            OfferWallManager manager = getManager();
            if (manager != null && manager.getRewardListener() != null) {
                notifyOnMainThread(() -> manager.getRewardListener().onOfferWallRewardFailed(
                        new OfferWallError(OfferWallError.ErrorCode.INVALID_CONFIGURATION,
                                "Virtual currency security token not configured")));
            }
            return;
        }

        LogTool.i(TAG, "Requesting virtual currency: " + options);

        // Null options fall back to the SDK's parameterless request.
        if (options != null) {
            VirtualCurrencyRequestOptions vcOptions = new VirtualCurrencyRequestOptions(
                    options.isToastOnReward(),
                    options.getCurrencyId()
            );
            OfferWall.requestCurrency(vcOptions);
        } else {
            OfferWall.requestCurrency();
        }
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Helper method to post callbacks to the main thread.
     */
    private void notifyOnMainThread(Runnable callback) {
        // Already on the main thread, the callback runs inline before this method returns; from
        // any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            mainHandler.post(callback);
        }
    }

    OfferWallManager getManager() {
        // Returns null once the manager has been collected; callers treat that as "nobody to
        // notify".
        return managerRef != null ? managerRef.get() : null;
    }

    String getCurrentPlacementId() {
        return currentPlacementId;
    }

    /**
     * Adapter class to convert DT OfferWallListener callbacks to Launcher callbacks.
     */
    private static class DTOfferWallListenerAdapter implements OfferWallListener {

        /**
         * Weak because the SDK holds this listener; an adapter that has been collected is skipped
         * instead of kept alive.
         */
        private final WeakReference<DTOfferWallAdapter> adapterRef;

        DTOfferWallListenerAdapter(DTOfferWallAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onShow(String placementId) {
            DTOfferWallAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            LogTool.i(TAG, "DT onShow: " + placementId);
            adapter.notifyOnMainThread(() -> {
                OfferWallManager manager = adapter.getManager();
                if (manager == null) return;

                // A null placement from the SDK becomes an empty string, both for the listener and
                // for the tracked event.
                String placement = (placementId != null) ? placementId : "";
                if (manager.getOfferWallListener() != null) {
                    manager.getOfferWallListener().onOfferWallDidShow(placement);
                }
                // The event is tracked even when no show listener is registered.
                manager.trackEvent("offerwall_did_show", manager.createPlacementParams(placement));
            });
        }

        @Override
        public void onClose(String placementId) {
            DTOfferWallAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            LogTool.i(TAG, "DT onClose: " + placementId);
            adapter.notifyOnMainThread(() -> {
                OfferWallManager manager = adapter.getManager();
                if (manager == null) return;

                String placement = (placementId != null) ? placementId : "";
                if (manager.getOfferWallListener() != null) {
                    manager.getOfferWallListener().onOfferWallDidDismiss(placement);
                }
                manager.trackEvent("offerwall_did_dismiss", manager.createPlacementParams(placement));
            });
        }

        @Override
        public void onShowError(String placementId, com.fyber.fairbid.ads.offerwall.OfferWallError error) {
            DTOfferWallAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            LogTool.e(TAG, "DT onShowError: " + placementId + ", error: " + error);
            // The SDK error is converted on the callback thread, before the hop to the main
            // thread.
            OfferWallError offerWallError = OfferWallError.fromDTError(error);
            adapter.notifyOnMainThread(() -> {
                OfferWallManager manager = adapter.getManager();
                if (manager == null) return;

                String placement = (placementId != null) ? placementId : "";
                if (manager.getOfferWallListener() != null) {
                    manager.getOfferWallListener().onOfferWallDidFail(placement, offerWallError);
                }

                // The error parameters get the placement added, so the failure can be tied to a
                // placement.
                JsonObject params = manager.createErrorParams(offerWallError);
                params.addProperty("placement", placement);
                manager.trackEvent("offerwall_show_failed", params);
            });
        }
    }

    /**
     * Adapter class to convert DT VirtualCurrencyListener callbacks to Launcher callbacks.
     */
    private static class DTVirtualCurrencyListenerAdapter implements VirtualCurrencyListener {

        private final WeakReference<DTOfferWallAdapter> adapterRef;

        DTVirtualCurrencyListenerAdapter(DTOfferWallAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onVirtualCurrencySuccess(VirtualCurrencySuccessfulResponse response) {
            DTOfferWallAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            LogTool.i(TAG, "VirtualCurrency success: " + response.getDeltaOfCoins());

            // Built on the SDK's callback thread; the timestamp is local receipt time, not a time
            // reported by the SDK.
            OfferWallRewardResult result = new OfferWallRewardResult.Builder(response.getDeltaOfCoins())
                    .currencyId(response.getCurrencyId())
                    .currencyName(response.getCurrencyName())
                    .timestamp(System.currentTimeMillis())
                    .transactionId(response.getLatestTransactionId())
                    .build();

            adapter.notifyOnMainThread(() -> {
                OfferWallManager manager = adapter.getManager();
                if (manager == null) return;

                if (manager.getRewardListener() != null) {
                    manager.getRewardListener().onOfferWallReward(result);
                }
                // Tracked whether or not a reward listener is registered.
                manager.trackEvent("offerwall_reward_received", manager.createRewardParams(result));
            });
        }

        @Override
        public void onVirtualCurrencyError(VirtualCurrencyErrorResponse response) {
            DTOfferWallAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            LogTool.e(TAG, "VirtualCurrency error: " + response.getError());

            // Prefers the server's message and falls back to the error's toString, for example
            // when the server sent no text.
            String errorMessage = response.getServerErrorMessage() != null
                    ? response.getServerErrorMessage()
                    : response.getError().toString();
            OfferWallError error = new OfferWallError(
                    OfferWallError.ErrorCode.REWARD_FAILED,
                    errorMessage
            );

            adapter.notifyOnMainThread(() -> {
                OfferWallManager manager = adapter.getManager();
                if (manager == null) return;

                if (manager.getRewardListener() != null) {
                    manager.getRewardListener().onOfferWallRewardFailed(error);
                }

                JsonObject params = manager.createErrorParams(error);
                // Currency ID is added only when the response includes one.
                if (response.getCurrencyId() != null) {
                    params.addProperty("currencyId", response.getCurrencyId());
                }
                manager.trackEvent("offerwall_reward_failed", params);
            });
        }
    }
}
