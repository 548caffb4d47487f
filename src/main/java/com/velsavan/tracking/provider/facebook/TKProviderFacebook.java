/*
 * Sends the tracking SDK's events to the Facebook AppEventsLogger. Each standard event (purchase,
 * level achieved, ad impression and click, tutorial completion, achievement unlock, registration)
 * and each custom event becomes a Facebook event name plus Bundle parameters. initWithModel must
 * run first: it creates the logger, starts a background fetch of server settings in
 * ZenTrackingControl, and registers with the default EventBus so ad-revenue messages reach
 * onAdRevenuePaid. Every tracking path passes caller params through createMergedParams, which adds
 * the common params with caller keys winning. normalizeParams then turns booleans and nested
 * values into strings. Level-achieved events depend on the server settings and are refused until
 * the fetch succeeds.
 */
package com.velsavan.tracking.provider.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.message.AdRevenuePaidBase;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.utils.JsonObjectUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TKProviderFacebook extends TKProvider {
    private static final String TAG = "tortanix";
    /**
     * Holds the threshold for level events, fetched from the server after initWithModel creates
     * it.
     */
    private ZenTrackingControl mTrackingControl = null; // hook for server control
    private Context mContext;
    /**
     * Null until initWithModel succeeds; tracking calls made earlier fail inside their try blocks
     * and return false.
     */
    private AppEventsLogger mLogger = null;

    @Override
    public boolean initWithModel(Context context, TKProviderModel providerModel) {
        // Only a model whose provider is exactly "facebook" is accepted; otherwise no logger,
        // control or EventBus subscription is set up.
        if(providerModel == null || providerModel.provider == null || !providerModel.provider.equals("facebook")){
            LogTool.e(TAG, "initWithModel failed, invalid config.");
            return false;
        }
        // store the context
        super.initWithModel(context, providerModel);
        this.mContext = context;

        // create the event logger
        mLogger = AppEventsLogger.newLogger(context);
        // add tracking control
        mTrackingControl = new ZenTrackingControl();
        // Returns at once; the settings arrive later on an executor thread, so level events may be
        // refused for a while after init.
        mTrackingControl.initControl();

        // Facebook debug output and app-event logging are turned on only outside production.
        if(!isProduction()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        // Registered last, so ad-revenue messages are delivered only once the logger exists.
        EventBus.getDefault().register(this);

        LogTool.i(TAG, "TKProviderFacebook init succeed.");
        return true;
    }

    @Subscribe
    public void onAdRevenuePaid(AdRevenuePaidBase inputMessage) {
        // Only the detail message carries the fields read below; other AdRevenuePaidBase messages
        // are ignored.
        if (inputMessage instanceof AdRevenuePaidDetailMessage) {
            trackAdImpressionEvent((AdRevenuePaidDetailMessage) inputMessage);
        }
    }

    private void trackAdImpressionEvent(AdRevenuePaidDetailMessage inputMessage) {
        try {
            Bundle parameters = new Bundle();
            parameters.putString("ad_type", inputMessage.getFormat());
            parameters.putString("fb_currency", "USD");

            JsonObject params = new JsonObject();
            // One ad-platform name is reported under the partner label "max"; every other platform
            // name is passed through unchanged.
            if (inputMessage.getAdPlatform().equals("applovin")) {
                params.addProperty("partner", "max");
            } else {
                params.addProperty("partner", inputMessage.getAdPlatform());
            }

            // The partner key set above wins over any partner key in the common params.
            params = createMergedParams(params);

            parameters = JsonObjectUtils.toBundle(params, parameters);

            // The revenue becomes the event's value to sum, with the currency fixed as USD above.
            mLogger.logEvent("adimpression_client", inputMessage.getRevenue(), parameters);
        } catch (Exception e) {
            LogTool.e(TAG, "trackAdImpressionEvent failed for exception:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onRegisterEventRecorders(TKEventDispatcher eventDispatcher) {

        super.onRegisterEventRecorders(eventDispatcher);

        TKEventRecorderModel recorderModel = new TKEventRecorderModel();
        recorderModel.provider = getProviderName();
        // In addition to the base class registrations, this provider becomes a recorder for the
        // complete_registration event name.
        eventDispatcher.registerEventModelWithRecorder("complete_registration",recorderModel);
    }

    @Override
    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    @Override
    public String getProviderName() {
        return "facebook";
    }

    /**
     * The caller's object is deep-copied so merging does not change it. With PREFER_FIRST_OBJ,
     * caller keys keep their values and only missing keys come from getCommonParams. If copying or
     * merging throws, the caller's params are normalized alone, without the common params.
     */
    private JsonObject createMergedParams(JsonObject extraParams) {
        try {
            JsonObject params = extraParams.deepCopy();
            JsonObjectUtils.extendJsonObject(params,JsonObjectUtils.ConflictStrategy.PREFER_FIRST_OBJ,getCommonParams());
            return normalizeParams(params);
        }catch (Exception e){
            return normalizeParams(extraParams);
        }
    }

    /**
     * Rebuilds the params so every value is a primitive. JSON nulls are dropped, booleans become
     * the strings "true" or "false", numbers and strings stay as they are, and arrays or objects
     * become their JSON text. Example: {"a":true,"b":[1,2],"c":null,"d":5} becomes
     * {"a":"true","b":"[1,2]","d":5}.
     */
    private JsonObject normalizeParams(JsonObject params) {
        JsonObject processedParams = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    processedParams.addProperty(key, String.valueOf(primitive.getAsBoolean()));
                } else {
                    processedParams.add(key, primitive);
                }
            } else {
                // arrays and objects are sent as their JSON text
                processedParams.addProperty(key, value.toString());
            }
        }
        return processedParams;
    }

    @Override
    public boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float amount, String currencyName, JsonObject params) {
        try {
            params = createMergedParams(params);
            Bundle bundle = JsonObjectUtils.toBundle(params);
            // The float widens to double before becoming a BigDecimal, so the amount carries the
            // float's exact binary value. Currency.getInstance throws for a code that is not a
            // known ISO 4217 currency, and that ends here as a false return.
            mLogger.logPurchase(new BigDecimal(amount), Currency.getInstance(currencyName), bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "TKProviderFacebook.trackStandardPurchase, failed to logPurchase: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel recorderModel, int level, JsonObject params) {

        // Level events are refused until the server settings have loaded; if the fetch failed,
        // they stay refused.
        if (mTrackingControl == null || !mTrackingControl.isInitialized()) {
            LogTool.e(TAG, "track level achieve event failed, tracking control is not initialized");
            return false;
        }

        // Levels below the server minimum are skipped. Example: with a start value of 5, level 3
        // returns false and level 5 is sent.
        if (mTrackingControl.getLevelEventStart() > level) {
            LogTool.v(TAG, "ZENTKProviderFacebook.track:standardLevelAchieved:withParam: Skip this event for level: " + level + " is not meet the min level for FB Level Achieve standard event");
            return false;
        }

        try {
            Bundle bundle = new Bundle();
            bundle = JsonObjectUtils.toBundle(createMergedParams(params), bundle);
            // Put after the merged params, so this value replaces any fb_level key that came from
            // the params.
            bundle.putString("fb_level", String.valueOf(level));
            mLogger.logEvent("fb_mobile_level_achieved", bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "TKProviderFacebook.trackStandardLevelAchieved, failed to logLevelAchieved: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardAdImpression(TKEventRecorderModel recorderModel, String adType, JsonObject arrayParams) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("ad_type", adType);
            if(arrayParams.has("ecpm")){
                // The eCPM is divided by 1000 to get the value of one impression. Example: an ecpm
                // of 2.5 becomes a value to sum of 0.0025. The ecpm key is still sent among the
                // params.
                float value = arrayParams.get("ecpm").getAsFloat() / 1000;
                mLogger.logEvent("AdImpression", value, JsonObjectUtils.toBundle(createMergedParams(arrayParams), bundle));
            }
            else {
                mLogger.logEvent("AdImpression", JsonObjectUtils.toBundle(createMergedParams(arrayParams), bundle));
            }
            return true;
        }catch (Exception e){
            LogTool.e(TAG, "trackStandardAdImpression failed for exception:" + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardAdClick(TKEventRecorderModel recorderModel, String adType, JsonObject arrayParams) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("ad_type", adType);
            mLogger.logEvent("AdClick", JsonObjectUtils.toBundle(createMergedParams(arrayParams), bundle));
            return true;
        }catch (Exception e){
            LogTool.e(TAG, "trackStandardAdClick failed for exception:" + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardTutorialComplete(TKEventRecorderModel recorderModel, String contentID, JsonObject arrayParams) {
        try {
            JsonObject params = createMergedParams(arrayParams);
            Bundle bundle = new Bundle();
            if(params.has("contentData")){
                bundle.putString("fb_content", params.get("contentData").getAsString());
            }

            bundle.putString("fb_content_id", contentID);

            // The success value is read from its string form. A boolean true, or a string such as
            // "true" or "TRUE", gives fb_success 1; any other primitive, including the number 1,
            // gives 0.
            if(params.has("success") && params.get("success").isJsonPrimitive()){
                if(Boolean.parseBoolean(params.get("success").getAsString())){
                    bundle.putInt("fb_success", 1);
                }
                else{
                    bundle.putInt("fb_success", 0);
                }
            }

            // The merged params, including contentData and success in their original form, are
            // added next to the fb_ keys set above.
            mLogger.logEvent("fb_mobile_tutorial_completion", JsonObjectUtils.toBundle(params, bundle));
            return true;
        }catch (Exception e){
            LogTool.e(TAG, "trackStandardTutorialComplete failed for exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardUnlockAchievement(TKEventRecorderModel recorderModel, String description, JsonObject arrayParams) {
        try {
            JsonObject params = createMergedParams(arrayParams);
            Bundle bundle = new Bundle();
            bundle.putString("fb_description", description);
            mLogger.logEvent("fb_mobile_achievement_unlocked", JsonObjectUtils.toBundle(params, bundle));
            return true;
        }catch (Exception e){
            LogTool.e(TAG, "trackStandardUnlockAchievement failed for exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackStandardCompleteRegistration(TKEventRecorderModel recorderModel, String registerMethodName, JsonObject arrayParams) {
        try {
            JsonObject params = createMergedParams(arrayParams);
            Bundle bundle = new Bundle();
            bundle.putString("fb_registration_method", registerMethodName);
            mLogger.logEvent("fb_mobile_complete_registration", JsonObjectUtils.toBundle(params, bundle));
            return true;
        }catch (Exception e) {
            LogTool.e(TAG, "trackStandardCompleteRegistration failed for exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject arrayParams) {
        try {
            // Event names beginning with "partner_" are not sent to Facebook and the call reports
            // false.
            if (eventName.startsWith("partner_")) {
                LogTool.w(TAG, "Ignored partner event: " + eventName);
                return false;
            }

            JsonObject params = createMergedParams(arrayParams);

            mLogger.logEvent(eventName, JsonObjectUtils.toBundle(params));
            LogTool.d(TAG, "trackEvent[%s] %s %s", getCurrentLogId(), eventName, params.toString());
            return true;
        }catch (Exception e) {
            LogTool.e(TAG, "trackEvent failed for exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    // tracking control for server controls
    private class ZenTrackingControl {
        /**
         * The settings endpoint is passed through ServerInfo.redirect before use.
         */
        private final String TRACKING_CONTROL_URL = ServerInfo.redirect("https://config.sdk-host.example/fb_standard_event_config");
        private boolean mIsInitialized = false;
        /**
         * Stays 0 until the server answers, but it is not consulted before mIsInitialized becomes
         * true.
         */
        private int mLevelAchieveStart = 0; // achieve min level to start send level achieve event

        /**
         * Sends the package name, platform, adjustId and device country code. A reply containing
         * an "error" key, a missing level_achieve_start, or any exception leaves the control
         * uninitialized. Nothing in this class retries the fetch.
         */
        public void initControl() {
            // use a new task, don't block current init
            ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JsonObject jsonBodyRequest = new JsonObject();
                        jsonBodyRequest.addProperty("packageName", mContext.getPackageName());
                        jsonBodyRequest.addProperty("platform", "android");
                        jsonBodyRequest.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
                        jsonBodyRequest.addProperty("country", DeviceTool.getCountryCode(TKProviderFacebook.this.mContext));

                        String resp = post(TRACKING_CONTROL_URL, jsonBodyRequest.toString());
                        LogTool.e(TAG, resp);
                        JsonParser parser = new JsonParser();
                        JsonObject result = parser.parse(resp).getAsJsonObject();

                        if (result.has("error")) {
                            String error = result.get("error").getAsString();
                            LogTool.e(TAG, "resp from server: " + error);
                            return;
                        }

                        // The initialized flag is set only after the threshold has been stored.
                        mLevelAchieveStart = result.get("level_achieve_start").getAsInt();
                        mIsInitialized = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public boolean isInitialized() {
            return mIsInitialized;
        }

        public int getLevelEventStart() {
            return mLevelAchieveStart;
        }

        /**
         * Blocks the executor thread until the server responds.
         */
        String post(String url, String json) throws IOException {
            return ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, json, url);
        }
    }
}
