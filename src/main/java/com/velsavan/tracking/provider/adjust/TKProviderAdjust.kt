/*
 * Connects the app's tracking framework to the Adjust SDK. initWithModel checks the provider
 * model, then either starts the SDK at once or leaves that to a later doInitAdjust call when the
 * AppLovin consent flow is in use. doInitAdjust builds the AdjustConfig, applies a default tracker
 * only if one was stored before the SDK started, and then polls for the adid. Deeplinks from the
 * sticky ActivityCreatedMessage or from onNewIntent go to Adjust when they contain the model's
 * deeplinkScheme. The track methods turn each recorder model's eventToken into an AdjustEvent,
 * while events whose names end in _revenue_paid are sent as ad revenue.
 */
package com.velsavan.tracking.provider.adjust

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.OnAdidReadListener
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.ZenRuntimeProperties
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.BasicInfoItem
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.tracking.manager.TKInternalManager
import com.velsavan.tracking.manager.TKManager
import com.velsavan.tracking.message.ActivityCreatedMessage
import com.velsavan.tracking.model.bo.TKProvider
import com.velsavan.tracking.model.po.TKEvent
import com.velsavan.tracking.model.po.TKEventRecorderModel
import com.velsavan.tracking.model.po.TKProviderModel
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeepLinkResponseEvent
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeeplinkDispatcher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TKProviderAdjust : TKProvider() {

    /**
     * Per-instance guard, set as the last step of doInitAdjust, so that a second call returns
     * early. The debug view also shows it.
     */
    var adjustInitialied: Boolean = false

    /**
     * 为 true 时表示 adjust SDK 初始化前错过了 Activity 的 onResume，初始化完成后需补调 Adjust.onResume()
     */
    var needOnResumeOnAdjustInitialized = false

    /**
     * Filled asynchronously by the Adjust.getSdkVersion callback, so getSDKVersion returns an
     * empty string until that callback has run.
     */
    var sdkVersion = ""

    companion object {

        private const val TAG = "tortanix"

        /**
         * Shared by all instances and set right after Adjust.initSdk. Once it is true,
         * setDefaultTracker ignores every later call. It is volatile so that a write on one thread
         * is seen on the others.
         */
        @Volatile
        private var isAdjustSdkInitialized = false

        /**
         * 初始化前设置到 AdjustConfig 的默认 tracker token
         */
        @Volatile
        private var defaultTracker: String? = null

        @JvmStatic
        fun setDefaultTracker(linkToken: String?) {
            // A blank or null token becomes null, so a later call can clear an earlier token. For
            // example, "  ab12  " is stored as "ab12".
            val normalized = linkToken?.trim()?.takeIf { it.isNotEmpty() }
            if (isAdjustSdkInitialized) {
                LogTool.w(TAG, "TKProviderAdjust setDefaultTracker ignored: Adjust already initialized.")
                return
            }

            defaultTracker = normalized
            LogTool.i(TAG, "TKProviderAdjust setDefaultTracker: ${maskToken(normalized)}")
        }

        /**
         * Keeps only the first and last characters. For example, "abcdef" gives "a****f", "abc"
         * gives "***", "" gives "", and null gives "null".
         */
        private fun maskToken(token: String?): String {
            if (token == null) return "null"
            val len = token.length
            if (len <= 3) return "*".repeat(len)
            return token.first() + "*".repeat(len - 2) + token.last()
        }


        /**
         * 是否直接初始化 Adjust SDK.
         * 默认不直接初始化 Adjust SDK,而是等到 Max 初始化完成后初始化.
         */
        var directlyInitAdjustSDK = false
            set(value) {
                // The setter only stores the value. initWithModel reads the flag once, so it must
                // be set before that call to have any effect.
                field = value
            }

        /**
         * Created on the first call to setTkAdjustListener and then registered on the default
         * EventBus.
         */
        private var dispatcher: AdjustDeeplinkDispatcher? = null

        @JvmStatic
        fun setTkAdjustListener(tkAdjustListener: TKAdjustListener?) {
            // Only the first call has any effect. Even a null listener creates the dispatcher, and
            // every later call is logged and dropped.
            if (dispatcher == null) {
                dispatcher = AdjustDeeplinkDispatcher(tkAdjustListener)
                if (!EventBus.getDefault().isRegistered(dispatcher)) {
                    EventBus.getDefault().register(dispatcher)
                }
            } else {
                LogTool.e(TAG, "setTkAdjustListener can only be set once.")
            }
        }
    }

    override fun initWithModel(context: Context, model: TKProviderModel): Boolean {
        // Both checks return false before super.initWithModel runs, so a rejected model leaves the
        // base provider untouched.
        if (model.provider != "adjust") {
            LogTool.e(TAG, "TKProviderAdjust initWithModel failed, invalid provider model type")
            return false
        }
        if (model.appToken.isNullOrEmpty()) {
            LogTool.e(TAG, "ZENTKProviderAdjust init:withModel: config error, no appToken for provider adjust.")
            return false
        }
        // Only a warning is logged; initialization goes on regardless.
        if (model.isAutoRecord) {
            LogTool.w(TAG, "TKProviderAdjust initWithModel config issue. provider adjust does not support isAutoRecord. Check your tracking_config.json")
        }
        super.initWithModel(context, model)
        // With the consent flow active and the applovin preference isInitialized set to true, the
        // SDK starts here. The next block may call doInitAdjust again, and the adjustInitialied
        // guard turns that second call into a no-op.
        if (ZenApp.isUseALConsentFlow) {
            val applovin: SharedPreferences? = ZenApp.getPreferences("applovin")
            if (applovin?.getBoolean("isInitialized", false) == true) {
                //如果 max sdk 已经初始化，那么直接初始化 adjust sdk
                doInitAdjust(context)
                LogTool.d(TAG, "TKProviderAdjust init at once if max mediation is initialized.")
            }
        }
        // Without the consent flow, or with directlyInitAdjustSDK set, the SDK starts now. With
        // the consent flow and no flag, doInitAdjust is left to a later caller.
        if (directlyInitAdjustSDK || !ZenApp.isUseALConsentFlow) {
            //如果未激活 max mediation，那么直接初始化 adjust sdk
            doInitAdjust(context)
            LogTool.d(TAG, "TKProviderAdjust init at once if max mediation is not activated.")
        } else {
            //如果已经激活 max mediation，那么等待 max sdk 初始化完成后，再初始化 adjust sdk
            LogTool.d(TAG, "TKProviderAdjust wait for max sdk to be initialized for using ALConsentFlow.")
        }
        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            LogTool.d(TAG, "TKProviderAdjust register on eventbus as a subscriber.")
        }
        // The callbacks are bound to this instance. Nothing is registered when ZenApp.application
        // is null.
        ZenApp.application?.registerActivityLifecycleCallbacks(AdjustActivityLifecycleCallbacks(this))
        return true
    }

    fun doInitAdjust(context: Context) {
        if (adjustInitialied) {
            LogTool.d(TAG, "doInitAdjust already initialized, skip.")
            return
        }
        // The callback strips a leading "android" from the version, so "android5.0.0" becomes
        // "5.0.0". A null or empty value leaves sdkVersion unchanged.
        Adjust.getSdkVersion { param ->
            if(param!=null){
                if(param.isNotEmpty()){
                    if(param.startsWith("android")){
                        sdkVersion = param.removePrefix("android")
                    }else{
                        sdkVersion = param
                    }
                }
            }
        }
        // TKManager's production flag decides whether Adjust reports to the production environment
        // or the sandbox.
        val environment = if (TKManager.getInstance().isProduction()) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX
        val config = AdjustConfig(context, model.appToken, environment)
        config.enablePreinstallTracking()
        // A null Uri becomes an empty string. The event is posted sticky so that subscribers
        // registering later still receive it. Returning false tells Adjust not to open the
        // deferred deeplink itself.
        config.setOnDeferredDeeplinkResponseListener { deeplink: Uri? ->
            LogTool.d(TAG, "Adjust : launchReceivedDeeplink : ${deeplink}")
            val link = "${deeplink ?: ""}"
            EventBus.getDefault().postSticky(AdjustDeepLinkResponseEvent(link))
            val param = JsonObject()
            param.addProperty("deeplink", link)
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_resp", param))
            false
        }
        // The default tracker only takes effect if setDefaultTracker ran before this point.
        defaultTracker?.takeIf { it.isNotEmpty() }?.let { token ->
            config.setDefaultTracker(token)
            LogTool.i(TAG, "TKProviderAdjust applied defaultTracker to config: ${maskToken(token)}")
        }
        Adjust.initSdk(config)
        // From here on, setDefaultTracker calls are ignored for every instance.
        isAdjustSdkInitialized = true
        /**
         * 如果 onResume 在 SDK 初始化完成前记录的话，AdjustActivityLifecycleCallbacks 的 onResume 就不会执行成功，需要补上一个 onResume 的逻辑执行
         */
        if (needOnResumeOnAdjustInitialized) {
            Adjust.onResume()
            LogTool.i(TAG, "TKProviderAdjust, doInitAdjust need to call Adjust.onResume() for we missed the Activity's onResume event due to late initialization.")
        }
        // Starts polling for the adid, which Adjust may not have assigned yet.
        updateAdjustId()
        // Set only after every step above has finished. If initSdk throws, the flag stays false
        // and a later call tries again.
        adjustInitialied = true
        LogTool.i(TAG, "TKProviderAdjust initWithModel with adjust in environment: %s with apptoken: %s", environment, model.appToken)
    }

    /**
     * Because the subscription is sticky, a message posted before this provider registered is
     * still delivered when it registers. The handler runs on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMainActivityCreated(activityCreatedMessage: ActivityCreatedMessage?) {
        try {
            // A null message throws here, and the catch below logs the error.
            val activity = activityCreatedMessage!!.activity.get()
            if (activity == null) {
                LogTool.e(TAG, "onMainActivityCreated, activity is no longer exist, skip.")
                return
            }
            val data = activityCreatedMessage.intentData
            // A null intentData becomes an empty string, which ends the method without tracking
            // anything.
            val url = "${data ?: ""}"

            LogTool.d(TAG, "AdjustProvider onActivityCreated: $activity with data: $data url: $url")
            if (url.isEmpty()) {
                LogTool.d(TAG, "onActivityCreated without url.")
                return
            }
            if (model != null && !model.deeplinkScheme.isNullOrEmpty() && url.contains(model.deeplinkScheme)) {
                LogTool.d(TAG, "Adjust.appWillOpenUrl onActivityCreated: $activity with url: $url")
                // The resolved URL is only logged. The launch event below reports the original
                // URL.
                Adjust.processAndResolveDeeplink(AdjustDeeplink(data), activity.applicationContext) { resolvedUrl -> LogTool.d("processAndResolveDeeplink: ", resolvedUrl) }
                //上报 deeplink 被调用事件
                val param = JsonObject()
                param.addProperty("deeplink", url)
                param.addProperty("type", "onActivityCreate")
                TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", param))
                return
            }
            LogTool.d(TAG, "onActivityCreated without scheme or scheme does not match.")
        } catch (e: Exception) {
            LogTool.e(TAG, e.message)
        }
    }

    /**
     * Runs the same deeplink path as onMainActivityCreated, but for intents delivered to an
     * activity that already exists. The tracked type is "onNewIntent".
     */
    override fun onNewIntent(activity: Activity?, intent: Intent?) {
        super.onNewIntent(activity, intent)
        if (activity == null || intent == null) {
            LogTool.e(TAG, "onNewIntent, invalid parameter activity or intent")
            return
        }
        val data = intent.data
        val url = "${data ?: ""}"
        LogTool.d(TAG, "AdjustProvider onNewIntent: $activity with url: $url")
        if (url.isEmpty()) {
            LogTool.d(TAG, "onNewIntent without url.")
            return
        }
        if (model != null && !model.deeplinkScheme.isNullOrEmpty() && url.contains(model.deeplinkScheme)) {
            LogTool.d(TAG, "Adjust.appWillOpenUrl onNewIntent: $activity with url: $url")
            Adjust.processAndResolveDeeplink(AdjustDeeplink(data), activity.applicationContext) { resolvedUrl -> LogTool.d("processAndResolveDeeplink: ", resolvedUrl) }
            //上报 deeplink 被调用事件
            val param = JsonObject()
            param.addProperty("deeplink", url)
            param.addProperty("type", "onNewIntent")
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", param))
            return
        }
        LogTool.d(TAG, "onNewIntent without scheme or scheme does not match.")
    }

    /**
     * Retries every 1000 ms, with no limit, until Adjust returns a non-empty adid, then stores it
     * in ZenRuntimeProperties.
     */
    private fun updateAdjustId() {
        Adjust.getAdid { adjustId ->
            if (adjustId != null && adjustId.isNotEmpty()) {
                ZenRuntimeProperties.setAdjustId(adjustId)
                LogTool.i(TAG, "TKProviderAdjust updateAdjust: $adjustId")
            } else {
                Handler().postDelayed({ updateAdjustId() }, 1000)
            }
        }
    }

    override fun getProviderName(): String {
        return "adjust"
    }

    /**
     * Returns an empty string until the asynchronous version callback in doInitAdjust has run.
     */
    override fun getSDKVersion(): String {
        return sdkVersion
    }

    override fun hasDebugView(): Boolean {
        return true
    }

    override fun showDebugView(context: Context) {
        super.showDebugView(context)
        val debugItems: MutableList<Any> = ArrayList()
        val self: TKProviderAdjust = this
        // Looks up the adid and opens Adjust's forget-device web endpoint in a browser, passing
        // the app token and the adid. It does nothing if no adid is available yet.
        debugItems.add(ButtonItem("Forget this device") {
            Adjust.getAdid(OnAdidReadListener { adid: String? ->
                if (adid == null || adid.isEmpty()) {
                    return@OnAdidReadListener
                }
                val url = String.format("http://app.adjust.com/forget_device?app_token=%s&adid=%s", model.appToken, adid)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            })
        })
        // The value is read once, when the view opens, so it does not update while the view is
        // showing.
        debugItems.add(BasicInfoItem("Adjust Initialized", adjustInitialied.toString(), BasicInfoItem.BasicInfoStyle.SubTitle))
        ZenCommonListActivity.startCommonListActivity(debugItems, "Debugger for " + self.providerName, context)
    }

    override fun trackStandardPurchase(model: TKEventRecorderModel?, price: Float, currencyCode: String, param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardPurchase: failed for no valid model")
            return false
        }
        // The revenue uses the price as given, in currencyCode. The orderId is attached only when
        // it is present and non-empty.
        val adjustEvent = AdjustEvent(model.eventToken)
        adjustEvent.setRevenue(price.toDouble(), currencyCode)
        if (param?.has("orderId") == true && param.get("orderId").asString.isNotEmpty()) {
            adjustEvent.setOrderId(param.get("orderId").asString)
        }
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        return true
    }

    override fun trackStandardLevelAchieved(model: TKEventRecorderModel?,
                                            level: Int,
                                            param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: failed for no valid model")
            return false
        }
        // Only a matching level is tracked. For example, with model.level 5, a call for level 3
        // returns false and sends nothing.
        if (model.level != level) {
            LogTool.d(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: skip level: %d , for model.level(%d) not match", level, model.level)
            return false
        }
        val adjustEvent = AdjustEvent(model.eventToken)
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        return true
    }

    override fun trackStandardAdImpression(model: TKEventRecorderModel?,
                                           type: String,
                                           param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression: failed for no valid model")
            return false
        }
        val adjustEvent = AdjustEvent(model.eventToken)
        // An ecpm value is required. Revenue is ecpm / 1000 in USD, so an ecpm of 2.5 gives
        // 0.0025.
        if (param?.has("ecpm") != true) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression param does not contain ecpm.")
            return false
        }
        adjustEvent.setRevenue((param?.get("ecpm")?.asFloat?.div(1000f))?.toDouble() ?: 0.0, "USD")
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        return true
    }

    override fun trackStandardAdIvPlay(model: TKEventRecorderModel?, param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdIvPlay: failed for no valid model")
            return false
        }
        val adjustEvent = AdjustEvent(model.eventToken)
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        return true
    }

    override fun trackStandardAdRvPlay(model: TKEventRecorderModel?, param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdRvPlay: failed for no valid model")
            return false
        }
        val adjustEvent = AdjustEvent(model.eventToken)
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        return true
    }

    /**
     * 将广告收入事件转换为 AdjustAdRevenue，缺少 source 时返回 null
     */
    fun makeAdjustAdRevenueEvent(event: TKEvent): AdjustAdRevenue? {
        // Revenue is always in USD. The network, unit and placement are copied from the event
        // unchanged.
        val source = event.source

        if (source.isNullOrEmpty()) return null
        val adjustAdRevenue = AdjustAdRevenue(event.source)
        adjustAdRevenue.setRevenue(event.revenue, "USD")
        adjustAdRevenue.setAdRevenueNetwork(event.adNetwork)
        adjustAdRevenue.setAdRevenueUnit(event.unit)
        adjustAdRevenue.setAdRevenuePlacement(event.placement)
        return adjustAdRevenue
    }

    override fun trackEvent(model: TKEventRecorderModel?, event: TKEvent): Boolean {
        // A revenue event with a source goes to trackAdRevenue without needing a recorder model.
        // Without a source, it falls through to the ordinary event path, which does require a
        // model.
        if (event.getName().endsWith("_revenue_paid")) {
            val adRevenue = makeAdjustAdRevenueEvent(event)
            if (adRevenue != null) {
                Adjust.trackAdRevenue(adRevenue)
                LogTool.d(TAG, "Adjust.trackAdRevenue for revenue_paid event: $adRevenue")
                return true
            }
        }
        return trackEvent(model, event.getName(), event.parameters)
    }

    /**
     * 实现自定义参数(CallbackParameter)
     */
    fun handleEventParam(adjustEvent: AdjustEvent, param: JsonObject?) {
        // CallbackParameter must be a JSON object; any other type returns silently. Each value is
        // read with asString, so {"CallbackParameter":{"lvl":"3"}} adds lvl=3. A value that cannot
        // be read that way throws and is logged, and any parameters added before it stay on the
        // event.
        try {
            if (param?.has("CallbackParameter") == true) {
                val jsonElement: JsonElement = param.get("CallbackParameter")
                val jsonObject: JsonObject = if (jsonElement.isJsonObject) {
                    jsonElement.asJsonObject
                } else {
                    return
                }
                for (key in jsonObject.keySet()) {
                    adjustEvent.addCallbackParameter(key, jsonObject[key].asString)
                }
                LogTool.d(TAG, "Adjust.trackEvent addCallbackParameter: $jsonObject")
            }
        } catch (e: Exception) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackEvent, addCallbackParameter failed: ${e.message}")
        }

    }

    /**
     * The name argument is not sent anywhere. Adjust identifies the event only by
     * model.eventToken.
     */
    override fun trackEvent(model: TKEventRecorderModel?, name: String, param: JsonObject?): Boolean {
        if (model == null) {
            LogTool.v(TAG, "ZENTKProviderAdjust.trackEvent, skip, do not record without a model")
            return false
        }
        val adjustEvent = AdjustEvent(model.eventToken)
        handleEventParam(adjustEvent, param)
        Adjust.trackEvent(adjustEvent)
        LogTool.d(TAG, "Adjust.trackEvent " + adjustEvent)
        return true
    }

}
