/*
 * Base of all tracking providers. initWithModel stores the context and model that isInitialized,
 * isAutoRecord and getCommonParams read later. Every track method returns false here, so a
 * subclass records only the events whose methods it overrides. The id set by generateNewLogId is
 * carried in each common-params object built afterwards. The debug-view and intent hooks do
 * nothing unless overridden.
 */
package com.velsavan.tracking.model.bo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.google.gson.JsonObject;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.util.UUID;

/**
 * A tracking provider: TKEventDispatcher hands it the events whose recorders name it. Each track
 * method returns false when the provider does not record that event.
 */
public abstract class TKProvider {
    /**
     * This is null until initWithModel runs; getCommonParams then puts an empty package name
     * instead of failing.
     */
    private Context context;
    private TKProviderModel model;
    /**
     * Starts empty and changes only through generateNewLogId.
     */
    private String currentLogId = "";

    /**
     * The base version always returns true, and it must run before isInitialized reports true.
     */
    public boolean initWithModel(Context context, TKProviderModel model) {
        this.context = context;
        this.model = model;
        return true;
    }

    /** True once initWithModel has run (the provider has its model). */
    public boolean isInitialized() {
        return model != null;
    }

    public TKProviderModel getModel() {
        return model;
    }

    /**
     * getCommonParams uses this name as "provider", and toString uses it with getSDKVersion.
     */
    public abstract String getProviderName();

    public abstract String getSDKVersion();

    /**
     * Every provider reads the same flag from TKManager, so they all share one environment.
     */
    public boolean isProduction() {
        return TKManager.getInstance().isProduction();
    }

    /**
     * Set by the provider's model: events that no model names are sent to it too.
     */
    public boolean isAutoRecord() {
        // A provider without a model is never auto-recording.
        return model != null && model.isAutoRecord;
    }

    /**
     * Properties of the app, the device and the user that go with every event.
     */
    public JsonObject getCommonParams() {
        // A new object is built on each call, so callers may change it without affecting other
        // events.
        JsonObject params = new JsonObject();
        params.addProperty("packageName", context == null ? "" : context.getPackageName());
        params.addProperty("platform", "android");
        params.addProperty("appVersion", ZenApp.INSTANCE.getAppVersion());
        params.addProperty("sdkVersion", ZenApp.getSdkVersion());
        params.addProperty("provider", getProviderName());
        params.addProperty("userId", ZenRuntimeProperties.getUserId());
        params.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
        params.addProperty("gpsAdid", ZenRuntimeProperties.getGpsAdid());
        params.addProperty("logId", currentLogId);
        // The timestamp is taken at each call, not when the provider was set up.
        params.addProperty("timestamp", System.currentTimeMillis());
        return params;
    }

    /**
     * Replaces the id, and every common-params object built afterwards carries the new value.
     */
    public String generateNewLogId() {
        currentLogId = UUID.randomUUID().toString();
        return currentLogId;
    }

    public String getCurrentLogId() {
        return currentLogId;
    }

    public boolean hasDebugView() {
        return false;
    }

    public void showDebugView(Context context) {
    }

    public void onDebugViewCreated(Activity activity, FragmentManager fragmentManager, NavController navController) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    /**
     * Called once the event models are registered; a provider adds the recorders it brings itself.
     */
    public void onRegisterEventRecorders(TKEventDispatcher eventDispatcher) {
    }

    /**
     * Unpacks the event into the three-argument form, so a subclass that overrides only that form
     * handles both entry points.
     */
    public boolean trackEvent(TKEventRecorderModel recorderModel, TKEvent event) {
        return trackEvent(recorderModel, event.getName(), event.getParameters());
    }

    public boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject params) {
        // false tells the caller this provider did not record the event.
        return false;
    }

    public boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float revenue, String currency, JsonObject params) {
        return false;
    }

    public boolean trackStandardVirtualCurrency(TKEventRecorderModel recorderModel, String currency, float value, String itemName, JsonObject params) {
        return false;
    }

    public boolean trackStandardLevelAchieved(TKEventRecorderModel recorderModel, int level, JsonObject params) {
        return false;
    }

    public boolean trackStandardLevelEnd(TKEventRecorderModel recorderModel, int level, boolean isSuccess, JsonObject params) {
        return false;
    }

    public boolean trackStandardAdImpression(TKEventRecorderModel recorderModel, String adType, JsonObject params) {
        return false;
    }

    public boolean trackStandardAdClick(TKEventRecorderModel recorderModel, String adType, JsonObject params) {
        return false;
    }

    public boolean trackStandardAdIvPlay(TKEventRecorderModel recorderModel, JsonObject params) {
        return false;
    }

    public boolean trackStandardAdRvPlay(TKEventRecorderModel recorderModel, JsonObject params) {
        return false;
    }

    public boolean trackStandardTutorialBegin(TKEventRecorderModel recorderModel, String contentId, JsonObject params) {
        return false;
    }

    public boolean trackStandardTutorialComplete(TKEventRecorderModel recorderModel, String contentId, JsonObject params) {
        return false;
    }

    public boolean trackStandardUnlockAchievement(TKEventRecorderModel recorderModel, String achievementId, JsonObject params) {
        return false;
    }

    public boolean trackStandardCompleteRegistration(TKEventRecorderModel recorderModel, String registrationMethod, JsonObject params) {
        return false;
    }

    @Override
    public String toString() {
        // Gives "name(version)", built from the two abstract getters.
        return getProviderName() + "(" + getSDKVersion() + ")";
    }
}
