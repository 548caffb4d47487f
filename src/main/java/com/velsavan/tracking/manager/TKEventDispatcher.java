/*
 * Routes tracking calls from the app to registered analytics providers, doing the work on one
 * background HandlerThread. Event models are keyed by name, and each holds a group of recorder
 * models that name a provider; the registration calls build them up and the track methods read
 * them. trackEvent first swaps an incoming name for its alias. It then hands known standard names
 * to a typed tracker that reads required fields from the JSON params. Otherwise it sends the event
 * to every auto-recording provider, or to each recorder of a registered model. Once-only and SDK
 * events are deduplicated through a private SharedPreferences file whose flags persist across
 * launches, and outside production each successful send is also written to the debug event log.
 */
package com.velsavan.tracking.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.tracking.manager.debug.TKDebugEventLog;
import com.velsavan.tracking.manager.debug.TKDebugManager;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.manager.protocol.TKSDKEventMessage;
import com.velsavan.tracking.manager.useract.TKUserActEventsHandler;
import com.velsavan.tracking.manager.userltv.TKUAC25Recorder;
import com.velsavan.tracking.manager.userprofile.TKAutoEventsHandler;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventModel;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.utils.JsonObjectBuilder;
import com.velsavan.tracking.utils.TKUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Most public methods only post a task and return at once, so their effects appear later, in
 * posting order, on the dispatch thread. A caller reading state right after a registration call
 * can still see the state from before that task ran.
 */
public class TKEventDispatcher {

    /**
     * Name of the preferences file holding once-only flags. It stores two key forms side by side:
     * raw event names from trackOnlyOnceEvent and "name@version" keys from trackSDKEvent.
     */
    private static final String ONLY_ONCE_RECORDS = "TKOnlyOnceRecords";
    /**
     * A key set to true means that event has already been sent. getOnlyOnceRecords exposes these
     * flags, and clearOnlyOnceRecordForKey deletes one so the event can fire again.
     */
    private SharedPreferences eventOnlyOnceRecords;

    /**
     * Written only inside posted tasks, and read by the track methods inside posted tasks, so a
     * registration posted before a track call is already visible when that call runs. A model
     * registered under an existing name is merged into the stored one, not put in its place.
     */
    private Map<String, TKEventModel> eventModelMap = new HashMap<>();
    /**
     * Maps a name the app passes to trackEvent onto the name actually tracked; only
     * getEvaluatedEventName reads it. Standard event names are refused as keys when an alias is
     * registered.
     */
    private Map<String, String> aliasNameMap = new HashMap<>();
    private TKUserActEventsHandler mUserActEventsHandler;
    private TKAutoEventsHandler mAutoEventsHandler;
    private TKProviderManager mProviderManager;
    private TKUAC25Recorder mUAC25Recorder;
    /**
     * Single background thread. Its looper runs the posted tasks one at a time in posting order,
     * and the plain HashMaps above depend on that ordering, since they have no lock of their own.
     */
    private HandlerThread disptachThread;
    private Handler mHandler;

    public TKEventDispatcher(Context context, TKProviderManager providerManager) {
        // MODE_PRIVATE keeps the file to this app. The SharedPreferences object is fetched once
        // here and reused for every read and write below.
        eventOnlyOnceRecords = context.getSharedPreferences(ONLY_ONCE_RECORDS, Context.MODE_PRIVATE);
        disptachThread = new HandlerThread("ZTKEventDispatcher");
        // The thread must be started before getLooper is called, because its looper only exists
        // once the thread runs; getLooper waits until it is ready.
        disptachThread.start();
        mHandler = new Handler(disptachThread.getLooper());
        // These three collaborators are built on the caller's thread. Only the recorder's
        // initialisation is moved onto the dispatch thread.
        mAutoEventsHandler = new TKAutoEventsHandler(context);
        mUserActEventsHandler = new TKUserActEventsHandler(context);
        mUAC25Recorder = new TKUAC25Recorder(context);

        mProviderManager = providerManager;

        // Queued as the very first task, so any revenue update or other recorder work posted later
        // through mHandler runs after the recorder is initialised.
        mHandler.post(() -> {
            mUAC25Recorder.initRecorder();
        });
    }

    /**
     * Hands out the shared recorder directly, without posting, so calls made on it from elsewhere
     * do not go through the dispatch queue.
     */
    public TKUAC25Recorder getUAC25Recorder() {
        return mUAC25Recorder;
    }

    /**
     * Adds one ad revenue amount to the recorder on the dispatch thread. Nothing is returned to
     * the caller; the outcome only appears in the log.
     */
    public void trackOnAdRevenuePaid(double adRevenue) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // ret tells whether the recorder accepted the amount. The log then shows today's
                // accumulated total, read straight after the update.
                boolean ret = mUAC25Recorder.updateUserAdRevenue(adRevenue);

                LogTool.i("tortanix", "get ad revenue paid message: %f, today accu ad revenue: %f, record it %s",
                        adRevenue, mUAC25Recorder.getTodayAdRevenue(), ret ? "SUCCEED" : "FAILED");
            }
        });
    }

    /**
     * Registers the given models, then lets every registered provider add its own recorders. The
     * true result is returned at once, before any of this has run, so it does not report success.
     */
    public boolean initWithEventModels(List<TKEventModel> models) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TKEventModel tkEventModel:models) {
                    // registerEventModel posts its own task, so each model is queued here rather
                    // than stored. Those tasks still run before anything a provider below queues
                    // through the posting registration methods, because they were queued first.
                    registerEventModel(tkEventModel);
                }

                for (TKProvider provider: mProviderManager.getRegisteredProviders()) {
                    // The dispatcher passes itself so that each provider can call back into the
                    // registration methods.
                    provider.onRegisterEventRecorders(TKEventDispatcher.this);
                }
            }
        });

        return true;
    }

    /**
     * Runs the auto-event check on the dispatch thread, after any work queued before it.
     */
    public void checkAndSendAutoEvent() {
        mHandler.post(() -> {
            if (null != mAutoEventsHandler) {
                mAutoEventsHandler.checkAndSendAutoEvents();
            }
        });
    }

    /**
     * Queues a user-action check for the given name; the name is passed through unchanged, with no
     * alias lookup.
     */
    public void checkAndSendUserActEvents(String eventName) {
        mHandler.post(() -> {
            if (null != mUserActEventsHandler) {
                mUserActEventsHandler.checkAndSendUserActEvents(eventName);
            }
        });
    }

    /**
     * When the name is already present, the new model's recorders are appended to the stored
     * model's recorderGroup and the new model object is dropped. Its other fields are not copied
     * over.
     */
    public void registerEventModel(TKEventModel model) {
        mHandler.post(() -> {
            if (eventModelMap.containsKey(model.name)) {
                LogTool.i("tortanix", "event: " + model.name + " already exist in eventModelMap, registering a new eventModel with same name merges recorderGroup");
                TKEventModel oldModel = eventModelMap.get(model.name);
                oldModel.recorderGroup.addAll(model.recorderGroup);
                return;
            }
            // The caller's object itself is stored, so any later merge under this name changes
            // that same object.
            eventModelMap.put(model.name, model);

            LogTool.i("tortanix", "register event model: " + model.name + " succeed.");
        });
    }

    /**
     * The check runs inside the posted task, so the true result does not mean the alias was
     * accepted. A later call with the same eventName overwrites the earlier alias. Only the source
     * name is checked, so the target may be a standard name. For example, mapping "buy" to
     * "purchase" makes trackEvent("buy", params) go through trackStandardPurchase.
     */
    public boolean registerEventAliasName(String eventName, String aliasName) {
        mHandler.post(() -> {
            if (TKUtils.getAllStandardEvents().contains(eventName)) {
                LogTool.e("tortanix","registerAliasForEvent: failed for invalid aliasName(%s) should not alias standard event name to other name.", eventName);
                return;
            }

            aliasNameMap.put(eventName, aliasName);

            LogTool.i("tortanix","registerAlias: %s forEvent: %s", aliasName, eventName);
        });
        return true;
    }

    /**
     * Adds a single recorder and creates an empty model for the name on first use, whereas
     * registerEventModel takes a complete model.
     */
    public void registerEventModelWithRecorder(String eventName, TKEventRecorderModel recorderModel) {
        mHandler.post(() -> {
            if (!eventModelMap.containsKey(eventName)) {
                TKEventModel eventModel = new TKEventModel(eventName);
                eventModelMap.put(eventName, eventModel);
            }

            // The branch above guarantees that a model exists for the name at this point.
            eventModelMap.get(eventName).addRecorder(recorderModel);

            LogTool.i("tortanix", "register event model " + eventName + " with recorder: " + recorderModel);
        });
    }

    /**
     * Returns a copy of the names, read on the caller's thread. Names whose registration task is
     * still queued are not in it.
     */
    public List<String> getRegisteredEvents() {
        return new ArrayList<>(eventModelMap.keySet());
    }

    /**
     * Looks up the model named "purchase" and calls the typed purchase method of each recorder's
     * provider. A missing provider or a false return skips only that recorder. params must be
     * non-null whenever a provider accepts the event, because the success log calls toString on
     * it.
     */
    public void trackStandardPurchase(float revenue, String currency, JsonObject params) {
        mHandler.post(() -> {
            // The name is fixed here and no alias lookup happens; aliases are resolved only in
            // trackEvent.
            TKEventModel model = eventModelMap.get("purchase");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardPurchase failed, no 'purchase' event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            // Recorders are visited in group order. Each may name a different provider, and
            // several may name the same one, which is then called once per recorder.
            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardPurchase failed, failed to get provider: " + recorderModel.provider);
                    continue;
                }

                // A false return is treated as the provider not supporting this standard event.
                // The loop moves to the next recorder, with no success log and no debug entry.
                boolean ret = tkProvider.trackStandardPurchase(recorderModel, revenue, currency, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardPurchase failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                // Locale.ENGLISH keeps %f on a dot decimal separator whatever the device locale,
                // so a revenue of 4.99 logs as 4.990000.
                LogTool.i("tortanix", String.format(Locale.ENGLISH,"[%s]trackStandardPurchase with recorder model: %s revenue: %f currency: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, revenue, currency, params.toString()));

                // Debug entries are recorded only when TKManager reports a non-production build.
                // Each entry carries the typed fields, the provider's common params and the
                // caller's params.
                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "purchase",
                                    new JsonObjectBuilder()
                                    .addKeyValue("revenue", revenue)
                                    .addKeyValue("currency", currency)
                                    .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern as the purchase tracker, keyed on "spend_virtual_currency". Note the argument
     * order: currency, then value, then itemName.
     */
    public void trackStandardVirtualCurrency(String currency, float value, String itemName, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("spend_virtual_currency");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardVirtualCurrency failed, no 'spend_virtual_currency' event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardVirtualCurrency failed, failed to get provider: " + recorderModel.provider);
                    continue;
                }

                // The provider receives currency before value, matching this method's own
                // parameter order, not the order of the debug fields.
                boolean ret = tkProvider.trackStandardVirtualCurrency(recorderModel, currency, value, itemName, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardVirtualCurrency failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format(Locale.ENGLISH, "[%s]trackStandardVirtualCurrency with recorder model: %s value: %f currency: %s itemName: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, value, currency, itemName, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "spend_virtual_currency",
                                    new JsonObjectBuilder()
                                            .addKeyValue("value", value)
                                            .addKeyValue("currency", currency)
                                            .addKeyValue("itemName", itemName)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "level_achieved", with an int level.
     */
    public void trackStandardLevelAchieved(int level, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("level_achieved");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardLevelAchieved failed, no level_achieved event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardLevelAchieved failed, provider " + recorderModel.provider + " not exist.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardLevelAchieved(recorderModel, level, params);
                if (!ret) {
                    // Unlike the purchase path, a false return is logged at debug level and read
                    // as the provider declining the event.
                    LogTool.d("tortanix","trackStandardLevelAchieved failed, provider " + recorderModel.provider + " returns false for tracking this event(check log for detail reason).");
                    continue;
                }

                // %d formats the int level; Locale.ENGLISH keeps the digits Western regardless of
                // device locale.
                LogTool.i("tortanix", String.format(Locale.ENGLISH, "[%s]trackStandardLevelAchieved with recorder model: %s level: %d param: %s",
                        tkProvider.getProviderName(), recorderModel, level, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "level_achieved",
                                    new JsonObjectBuilder()
                                            .addKeyValue("level", level)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "level_end". The outcome flag is passed both to the provider and into
     * the debug entry.
     */
    public void trackStandardLevelEnd(int level, boolean isSuccess, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("level_end");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardLevelEnd failed, no level_end event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardLevelEnd failed, provider " + recorderModel.provider + " not exist.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardLevelEnd(recorderModel, level, isSuccess, params);
                if (!ret) {
                    LogTool.d("tortanix","trackStandardLevelEnd failed, provider " + recorderModel.provider + " returns false for tracking this event(check log for detail reason).");
                    continue;
                }

                // The log line leaves out isSuccess; it appears only in the debug entry below.
                LogTool.i("tortanix", String.format(Locale.ENGLISH, "[%s]trackStandardLevelEnd with recorder model: %s level: %d param: %s",
                        tkProvider.getProviderName(), recorderModel, level, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "level_end",
                                    new JsonObjectBuilder()
                                            .addKeyValue("level", level)
                                            .addKeyValue("isSuccess", isSuccess)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "ztk_ad_impression", with the caller's ad type string.
     */
    public void trackStandardAdImpression(String adType, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("ztk_ad_impression");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardAdImpression failed, no ztk_ad_impression event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardAdImpression failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardAdImpression(recorderModel, adType, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardAdImpression failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                // No locale is given here; this only affects numeric conversions, and this format
                // uses %s alone.
                LogTool.i("tortanix", String.format("[%s]trackStandardAdImpression with recorder model: %s adType: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, adType, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "ztk_ad_impression",
                                    new JsonObjectBuilder()
                                            .addKeyValue("adType", adType)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "ztk_ad_click", with the caller's ad type string.
     */
    public void trackStandardAdClick(String adType, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("ztk_ad_click");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardAdClick failed, no ztk_ad_click event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardAdClick failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardAdClick(recorderModel, adType, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardAdClick failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardAdClick with recorder model: %s adType: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, adType, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "ztk_ad_click",
                                    new JsonObjectBuilder()
                                            .addKeyValue("adType", adType)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * The provider receives only params. The fixed "iv" ad type appears only in the log line and
     * the debug entry.
     */
    public void trackStandardAdIvPlay(JsonObject params) {
        mHandler.post(() -> {
            // Set inside the task because it is used only in the debug entry below.
            final String adType = "iv";
            TKEventModel model = eventModelMap.get("Ads-Play-Inter");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardAdIvPlay failed, no Ads-Play-Inter event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardAdIvPlay failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardAdIvPlay(recorderModel, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardAdIvPlay failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardAdIvPlay with recorder model: %s adType: iv param: %s",
                        tkProvider.getProviderName(), recorderModel, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "Ads-Play-Inter",
                                    new JsonObjectBuilder()
                                            .addKeyValue("adType", adType)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same as the interstitial tracker, keyed on "Ads-Play-RV", with the fixed ad type "rv".
     */
    public void trackStandardAdRvPlay(JsonObject params) {
        mHandler.post(() -> {
            final String adType = "rv";
            TKEventModel model = eventModelMap.get("Ads-Play-RV");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardAdRvPlay failed, no Ads-Play-RV event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardAdRvPlay failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardAdRvPlay(recorderModel, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardAdRvPlay failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardAdRvPlay with recorder model: %s adType: rv param: %s",
                        tkProvider.getProviderName(), recorderModel, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "Ads-Play-RV",
                                    new JsonObjectBuilder()
                                            .addKeyValue("adType", adType)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "tutorial_begin". contentID goes to the provider, and the debug field
     * is named "contentId", matching the params key.
     */
    public void trackStandardTutorialBegin(String contentID, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("tutorial_begin");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardTutorialBegin failed, no tutorial_begin event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardTutorialBegin failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardTutorialBegin(recorderModel, contentID, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardTutorialBegin failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardTutorialBegin with recorder model: %s contentId: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, contentID, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "tutorial_begin",
                                    new JsonObjectBuilder()
                                            .addKeyValue("contentId", contentID)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "tutorial_complete", with the same contentId handling as the
     * tutorial_begin tracker.
     */
    public void trackStandardTutorialComplete(String contentID, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("tutorial_complete");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardTutorialComplete failed, no tutorial_complete event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardTutorialComplete failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardTutorialComplete(recorderModel, contentID, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardTutorialComplete failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardTutorialComplete with recorder model: %s contentId: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, contentID, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "tutorial_complete",
                                    new JsonObjectBuilder()
                                            .addKeyValue("contentId", contentID)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "unlock_achievement", with the achievement id taken from the caller.
     */
    public void trackStandardUnlockAchievement(String achievementId, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("unlock_achievement");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardUnlockAchievement failed, no unlock_achievement event recorder registered(Standard event can not be tracked automatically). check tracking_config.json");
                return;
            }

            for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardUnlockAchievement failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardUnlockAchievement(recorderModel, achievementId, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardUnlockAchievement failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardUnlockAchievement with recorder model: %s achievementId: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, achievementId, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "unlock_achievement",
                                    new JsonObjectBuilder()
                                            .addKeyValue("achievementId", achievementId)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Same pattern, keyed on "complete_registration", with the registration method string taken
     * from the caller.
     */
    public void trackStandardCompleteRegistration(String registrationMethod, JsonObject params) {
        mHandler.post(() -> {
            TKEventModel model = eventModelMap.get("complete_registration");
            if (model == null) {
                LogTool.e("tortanix", "trackStandardCompleteRegistration failed, no complete_registration event recorder registred (Standard event can not be tracked automatically).");
                return;
            }

            for (TKEventRecorderModel recorderModel: model.recorderGroup) {
                TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                if (tkProvider == null) {
                    LogTool.e("tortanix", "trackStandardCompleteRegistration failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                boolean ret = tkProvider.trackStandardCompleteRegistration(recorderModel, registrationMethod, params);
                if (!ret) {
                    LogTool.e("tortanix", "trackStandardCompleteRegistration failed, provider " + recorderModel.provider + " not implemented this method.");
                    continue;
                }

                LogTool.i("tortanix", String.format("[%s]trackStandardCompleteRegistration with recorder model: %s registrationMethod: %s param: %s",
                        tkProvider.getProviderName(), recorderModel, registrationMethod, params.toString()));

                if (!TKManager.getInstance().isProduction()) {
                    TKDebugManager.getInstance().getEventLogRecorder().addEventLog(
                            TKDebugEventLog.createStandardEventLog(tkProvider.getProviderName(),
                                    recorderModel, "complete_registration",
                                    new JsonObjectBuilder()
                                            .addKeyValue("registrationMethod", registrationMethod)
                                            .build(), tkProvider.getCommonParams(), params));
                }
            }
        });
    }

    /**
     * Called only from trackEvent's task, so it reads aliasNameMap on the dispatch thread. A
     * missing or empty alias falls back to the name itself. For example, with {"lvl_up" ->
     * "level_achieved"} the result is "level_achieved", while an unmapped "x" stays "x".
     */
    private String getEvaluatedEventName(String eventName) {
        String ret = aliasNameMap.get(eventName);
        if (null == ret || ret.isEmpty()) {
            return eventName;
        }

        return ret;
    }

    // Dispatches standard events to their dedicated handlers; returns false for non-standard events or bad params.
    private boolean checkAndTrackStandardEvent(String eventName, JsonObject params) {
        // Every field read sits inside this try. A missing key makes params.get return null, so
        // the getAs call throws. A value of the wrong kind also throws from the getAs call. Both
        // cases end in false. For example, trackEvent("purchase", {"revenue":1.5}) has no
        // currency, so it falls through to the custom path and goes to the purchase model's
        // recorders as a plain event.
        try {

            // Checked before the name, so null or empty params make even a standard name take the
            // custom route in trackEvent.
            if (null == params || params.isEmpty()) {
                LogTool.e("tortanix", "Exception in checkAndTrackStandardEvent: params is empty.");
                return false;
            }

            if ("purchase".equals(eventName)) {
                // Only the named fields are required. The whole params object, extra keys
                // included, is still passed on to the tracker.
                float revenue = params.get("revenue").getAsFloat();
                String currency = params.get("currency").getAsString();
                trackStandardPurchase(revenue, currency, params);
                return true;
            }

            if ("level_achieved".equals(eventName)) {
                int level = params.get("level").getAsInt();
                trackStandardLevelAchieved(level, params);
                return true;
            }

            if ("level_end".equals(eventName)) {
                int level = params.get("level").getAsInt();
                // The params key is "success", not "isSuccess".
                boolean isSuccess = params.get("success").getAsBoolean();
                trackStandardLevelEnd(level, isSuccess, params);
                return true;
            }

            if ("ztk_ad_impression".equals(eventName)) {
                String adType = params.get("adType").getAsString();
                trackStandardAdImpression(adType, params);
                return true;
            }

            if ("ztk_ad_click".equals(eventName)) {
                String adType = params.get("adType").getAsString();
                trackStandardAdClick(adType, params);
                return true;
            }

            // The two ad-play events need no particular field, only non-empty params.
            if ("Ads-Play-Inter".equals(eventName)) {
                trackStandardAdIvPlay(params);
                return true;
            }

            if ("Ads-Play-RV".equals(eventName)) {
                trackStandardAdRvPlay(params);
                return true;
            }

            if ("tutorial_begin".equals(eventName)) {
                String contentId = params.get("contentId").getAsString();
                trackStandardTutorialBegin(contentId, params);
                return true;
            }

            if ("tutorial_complete".equals(eventName)) {
                String contentId = params.get("contentId").getAsString();
                trackStandardTutorialComplete(contentId, params);
                return true;
            }

            if ("unlock_achievement".equals(eventName)) {
                String achievementId = params.get("achievementId").getAsString();
                trackStandardUnlockAchievement(achievementId, params);
                return true;
            }

            if ("complete_registration".equals(eventName)) {
                String registrationMethod = params.get("registrationMethod").getAsString();
                trackStandardCompleteRegistration(registrationMethod, params);
                return true;
            }

            if ("spend_virtual_currency".equals(eventName)) {
                String currency = params.get("currency").getAsString();
                String itemName = params.get("itemName").getAsString();
                // All three of currency, itemName and value must be present; value is read last,
                // directly in the call.
                trackStandardVirtualCurrency(currency,params.get("value").getAsFloat(),
                        itemName, params);
                return true;
            }

        } catch (Exception e) {
            LogTool.e("tortanix", "Exception in checkAndTrackStandardEvent, " + e.getLocalizedMessage());
        }

        // Reached for any name outside the list above, and after any exception.
        return false;
    }

    public void trackEvent(String eventName, JsonObject customParams) {
        mHandler.post(() -> {

            try {
                // The alias is resolved first, so an alias can route a custom name into a standard
                // tracker. The typed tracker only queues another task, so a true result means the
                // event was routed, not that a provider sent it.
                String evaluatedEventName = getEvaluatedEventName(eventName);

                // standard events check and tracking
                if (checkAndTrackStandardEvent(evaluatedEventName, customParams)) {
                    LogTool.i("tortanix", "trackEvent handled event: " + eventName
                            + " (evaluatedName: " + evaluatedEventName
                            + ") by standard event handler"
                    );
                    return;
                }

                // custom events
                if (eventModelMap == null || eventModelMap.get(evaluatedEventName) == null) {
                    // Reached by unregistered names and by standard names that were rejected above
                    // and have no model. Every provider whose isAutoRecord is true receives them.
                    LogTool.v("tortanix", "trackEvent event: " + eventName + "(evaluated as: " + evaluatedEventName + ") is not registered, we consider it as a automatically tracked event.");

                    // notify auto record providers to record the event.
                    for (TKProvider tkProvider: mProviderManager.getRegisteredProviders()) {
                        if (tkProvider.isAutoRecord()) {
                           // No recorder model applies here, so null is passed; the provider gets
                           // only the name and params.
                           trackRawEvent(tkProvider, evaluatedEventName, null, customParams);
                        }
                    }

                } else {
                    // A registered name goes only to the providers named by its recorders, and
                    // each call carries the recorder model that selected it.
                    TKEventModel model = eventModelMap.get(evaluatedEventName);
                    if (null == model) {
                        return;
                    }
                    for (TKEventRecorderModel recorderModel:model.recorderGroup) {
                        TKProvider tkProvider = mProviderManager.getProvider(recorderModel.provider);
                        // A missing provider skips only its recorder, as in the standard trackers.
                        if (tkProvider == null) {
                            LogTool.e("tortanix", "trackEvent, failed to get provider: " + recorderModel.provider);
                            continue;
                        }

                        // Each recorder produces its own TKEvent and send, so two recorders naming
                        // one provider send the event twice.
                        trackRawEvent(tkProvider, evaluatedEventName, recorderModel, customParams);
                    }
                }
            } catch (Exception e) {
                // Catching here stops an exception from escaping the posted task. If it escaped,
                // it would end the dispatch thread and, by default, the app process.
                LogTool.e("tortanix", "Exception when trackEvent: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Lets a provider send a ready-made event with a chosen recorder. It is queued like every
     * other call and skips both alias lookup and standard routing.
     */
    public void trackEventByProvider(TKProvider provider, TKEventRecorderModel model, TKEvent event) {
        mHandler.post(() -> {
            trackRawEvent(provider, model, event);
        });
    }

    /**
     * Final send step for every non-typed path. A null provider is logged and dropped, and a false
     * return from the provider means it skipped the event, so no success log or debug entry
     * follows.
     */
    private void trackRawEvent(TKProvider provider, TKEventRecorderModel recorderModel, TKEvent event) {
        try {
            if (null == provider) {
                LogTool.e("tortanix", "trackRawEvent, " + event.getName() + " failed, provider is null.");
                return;
            }

            boolean ret = provider.trackEvent(recorderModel, event);
            if (!ret) {
                LogTool.d("tortanix", "trackRawEvent, failed, provider: " + provider.getProviderName() + " skipped this event." );
                return;
            }
            LogTool.i("tortanix", String.format(Locale.ENGLISH,"[%s]trackRawEvent with recorder model: %s name: %s param: %s",
                    provider.getProviderName(), recorderModel, event.getName(), event.getParameters()));

            // Generic sends use the plain event log form, without the typed field object used by
            // the standard trackers.
            if (!TKManager.getInstance().isProduction()) {
                TKDebugManager.getInstance().getEventLogRecorder().addEventLog(TKDebugEventLog.createEventLog(provider.getProviderName(),
                        recorderModel, event.getName(), provider.getCommonParams(), event.getParameters()));
            }
        } catch (Exception e) {
            // Swallowed after logging and printing the stack trace, so one failing provider does
            // not stop the callers' loops.
            LogTool.e("tortanix", "trackRawEvent failed with exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Wraps the name and params, which may be null from trackEvent, into a TKEvent and forwards
     * it.
     */
    private void trackRawEvent(TKProvider provider, String eventName, TKEventRecorderModel recorderModel, JsonObject extras) {
        TKEvent tkevent = new TKEvent(eventName, extras);
        trackRawEvent(provider, recorderModel, tkevent);
    }

    /**
     * Package-private and not posted, so it runs on the calling thread; within this class it is
     * only called from trackSDKEvent's task. The provider is looked up from the recorder model the
     * message builds, and a null provider is handled by trackRawEvent.
     */
    void trackRawEventBySDKEventMessage(TKSDKEventMessage eventMessage) {
        // A null message is logged and skipped, so an SDK event may leave any of its per-provider
        // messages empty.
        if (null == eventMessage) {
            LogTool.e("tortanix","trackRawEventByUserActEventMessage, argument can not be null.");
            return;
        }
        TKEventRecorderModel recorderModel = eventMessage.createRecorderModel();
        trackRawEvent(mProviderManager.getProvider(recorderModel.provider), eventMessage.getEventName(), recorderModel, eventMessage.getJsonArgs());
    }

    /**
     * The key joins name and version; for example, name "tutorial" with version 2 gives
     * "tutorial@2", so a new version can fire again. The flag is written even when once is false,
     * so a later once call with the same key is skipped.
     */
    public void trackSDKEvent(TKSDKEvent event, boolean once) {
        mHandler.post(() -> {
            String key = event.name + "@" + event.version;

            if (once && eventOnlyOnceRecords.getBoolean(key, false)) {
                LogTool.v("tortanix","trackUserActEvent: " + key + " skipped. already recorded this event previously.");
                return;
            }

            // Inside the lambda, this is the dispatcher itself. commit writes to disk
            // synchronously, so the flag is stored before any provider is called.
            synchronized (this) {
                SharedPreferences.Editor editor = eventOnlyOnceRecords.edit();
                if (null != editor) {
                    editor.putBoolean(key, true);
                    editor.commit();
                }
            }

            // The four per-provider messages are sent one after another within this same task, not
            // queued separately.
            trackRawEventBySDKEventMessage(event.facebook);
            trackRawEventBySDKEventMessage(event.adjust);
            trackRawEventBySDKEventMessage(event.firebase);
            trackRawEventBySDKEventMessage(event.in_house);
        });
    }

    /**
     * The flag key is the raw name, before any alias. It is set before the event is routed, so the
     * event counts as sent even if no provider ends up recording it.
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject extras) {
        mHandler.post(() -> {
            if (eventOnlyOnceRecords.getBoolean(eventName, false)) {
                LogTool.v("tortanix","trackOnlyOnceEvent: " + eventName + " skip, already recorded this event previously.");
                return;
            }

            synchronized (this) {
                SharedPreferences.Editor editor = eventOnlyOnceRecords.edit();
                if (null != editor) {
                    editor.putBoolean(eventName, true);
                    editor.commit();
                }
            }

            // trackEvent posts again, so the actual send happens in a later task, which applies
            // the alias and standard routing.
            trackEvent(eventName, extras);
        });
    }

    /**
     * Read on the caller's thread; the result holds both raw event names and "name@version" keys.
     */
    public Map<String, ?> getOnlyOnceRecords() {
        return eventOnlyOnceRecords.getAll();
    }

    /**
     * Only a key present when this is called gets queued for removal. The removal itself runs on
     * the dispatch thread, after tasks queued earlier.
     */
    public void clearOnlyOnceRecordForKey(String key) {
        if (!eventOnlyOnceRecords.contains(key)) {
            return;
        }

        mHandler.post(() -> {
            synchronized (this) {
                SharedPreferences.Editor editor = eventOnlyOnceRecords.edit();
                if (null != editor) {
                    editor.remove(key);
                    editor.commit();
                    LogTool.d("tortanix", "clear only once event record for key: " + key);
                }
            }
        });
    }
}
