/*
 * Forwards tracking calls to AppLovin's event service as Axon events, turning JSON params into
 * string maps. initWithModel must run first: it accepts only a model named "axon", gets the SDK
 * instance, registers with EventBus and reads any sticky initialization message. The
 * standard-event overrides build their maps directly. The generic trackEvent sends value events
 * through buildEventDataWithAliases and other names through the raw whitelist. Every path ends in
 * sendAxonEvent, which does not consult isAlSdkReady; that flag only appears in the debug view.
 */
package com.velsavan.tracking.provider.axon

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.google.gson.JsonObject
import com.velsavan.core.LogTool
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.BasicInfoItem
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.tracking.message.AppLovinSdkInitializedMessage
import com.velsavan.tracking.model.bo.TKProvider
import com.velsavan.tracking.model.po.TKEvent
import com.velsavan.tracking.model.po.TKEventRecorderModel
import com.velsavan.tracking.model.po.TKProviderModel
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * AppLovin Axon provider.
 *
 * Field mapping:
 * - `level` / `value` -> Axon `level_start` requires numeric `value`
 * - `level` -> Axon `level_complete` string `value`
 * - virtual currency `value` -> negative Axon `value`
 * - `resource_type` / `resourceType` -> Axon `resource_type`
 *
 * Events that carry a value are skipped when their event-data is missing or malformed.
 */
class TKProviderAxon : TKProvider() {
    /**
     * Stays null until initWithModel accepts a model, and sendAxonEvent returns false while it is
     * null.
     */
    private var sdk: AppLovinSdk? = null
    /**
     * Set to true by the sticky lookup or the subscriber; no shown code sets it back to false.
     */
    private var isAlSdkReady = false

    override fun getProviderName(): String = "axon"

    /**
     * Reports "unknown" if reading the SDK version throws.
     */
    override fun getSDKVersion(): String = try {
        AppLovinSdk.VERSION
    } catch (e: Exception) {
        "unknown"
    }

    override fun initWithModel(context: Context, model: TKProviderModel?): Boolean {
        // A null or mismatched model returns before any state is touched, so sdk stays null and
        // later sends fail.
        if (model == null || model.provider != getProviderName()) {
            return false
        }
        super.initWithModel(context, model)
        sdk = AppLovinSdk.getInstance(context.applicationContext)

        // Auto-record only produces a warning; the whitelist in trackEvent still filters every
        // generic event.
        if (model.isAutoRecord) {
            LogTool.w(
                TAG,
                "TKProviderAxon: isAutoRecord is true, but only whitelisted Axon events will be reported.",
            )
        }

        // EventBus throws if the same subscriber registers twice, so a repeated initWithModel call
        // must be guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Sets the flag at once, even when the sticky delivery to the MAIN-thread subscriber below
        // is queued rather than run now.
        val sticky = EventBus.getDefault().getStickyEvent(
            AppLovinSdkInitializedMessage::class.java,
        )
        if (sticky != null) {
            isAlSdkReady = true
        }

        return true
    }

    /**
     * Receives new posts and, because it is sticky, a message already held when registration
     * happens; only countryCode is read from it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAppLovinSdkInitialized(message: AppLovinSdkInitializedMessage) {
        isAlSdkReady = true
        LogTool.i(
            TAG,
            "TKProviderAxon: AppLovin SDK initialized, countryCode=${message.countryCode}",
        )
    }

    override fun hasDebugView(): Boolean = true

    /**
     * Each row is a label and value for the common list screen; isAutoRecord shows "N/A" when no
     * model is set, and the raw-event row shows the whitelist size, 11.
     */
    override fun showDebugView(context: Context) {
        val items = mutableListOf<Any>()
        items.add(BasicInfoItem("Provider Name", getProviderName()))
        items.add(BasicInfoItem("SDK Version", getSDKVersion()))
        items.add(BasicInfoItem("AppLovin SDK Initialized", isAlSdkReady.toString()))
        items.add(BasicInfoItem("isAutoRecord", model?.isAutoRecord?.toString() ?: "N/A"))
        items.add(BasicInfoItem("Supported Raw Events", ALLOWED_RAW_EVENTS.size.toString()))
        items.add(
            ButtonItem("Open Mediation Debugger") {
                // Failures are logged and not rethrown; with sdk still null the button does
                // nothing.
                try {
                    sdk?.showMediationDebugger()
                } catch (e: Exception) {
                    LogTool.e(
                        TAG,
                        "TKProviderAxon: Failed to open Mediation Debugger: ${e.message}",
                    )
                }
            },
        )
        ZenCommonListActivity.startCommonListActivity(items, "Debugger for ${getProviderName()}", context)
    }

    /**
     * Level 5 gives {"value": "5"}; "value" and "level" in params are excluded so they cannot
     * replace it, and other keys are appended.
     */
    override fun trackStandardLevelAchieved(model: TKEventRecorderModel?, level: Int, params: JsonObject?): Boolean {
        // Event-data values are sent as strings
        val data = mutableMapOf<String, String>("value" to level.toString())
        mergeParamsToEventData(data, params, excludeKeys = setOf("value", "level"))
        return sendAxonEvent("level_complete", data)
    }

    override fun trackStandardCompleteRegistration(model: TKEventRecorderModel?, registrationMethod: String?, param: JsonObject?): Boolean {
        // registrationMethod is ignored; null or empty params send the event without data.
        return sendAxonEvent("sign_up", convertParamsToEventData(param))
    }

    override fun trackStandardTutorialComplete(model: TKEventRecorderModel?, contentId: String?, param: JsonObject?): Boolean {
        // contentId is ignored; only params are forwarded.
        return sendAxonEvent("tutorial_complete", convertParamsToEventData(param))
    }

    /**
     * Spending is sent as a negative amount: value 10.0f becomes "-10.0". An unknown resource type
     * is dropped, and the excluded aliases keep its raw text from being copied back in.
     */
    override fun trackStandardVirtualCurrency(model: TKEventRecorderModel?, currency: String?, value: Float, itemName: String?, params: JsonObject?): Boolean {
        val data = LinkedHashMap<String, String>()
        data["value"] = (-value).toString()
        val resourceType = resolveResourceType(params)
        if (resourceType != null) data["resource_type"] = resourceType
        mergeParamsToEventData(
            data,
            params,
            excludeKeys = setOf("value", "currency", "itemName", "resource_type", "resourceType"),
        )
        return sendAxonEvent("virtual_resource_transaction", data)
    }

    override fun trackEvent(model: TKEventRecorderModel?, event: TKEvent): Boolean {
        return trackEvent(model, event.name, event.parameters)
    }

    /**
     * The value check comes first, so level_start is validated here, and level_complete and
     * virtual_resource_transaction pass even though they are not in ALLOWED_RAW_EVENTS.
     */
    override fun trackEvent(model: TKEventRecorderModel?, name: String, param: JsonObject?): Boolean {
        // Events with a value require strict field validation
        if (name in EVENTS_WITH_VALUE) {
            val eventData = buildEventDataWithAliases(name, param)
            // Null means the params were empty, or level_start had no numeric value or level.
            if (eventData.isNullOrEmpty()) {
                LogTool.w(TAG, "TKProviderAxon: event '$name' requires valid event-data, skipping.")
                return false
            }
            return sendAxonEvent(name, eventData)
        }
        // Other events: only allowed raw events are sent, with converted params
        if (name !in ALLOWED_RAW_EVENTS) {
            LogTool.w(TAG, "TKProviderAxon: event '$name' is not an allowed raw event, skipping.")
            return false
        }
        // Null params send the bare event name.
        return sendAxonEvent(name, convertParamsToEventData(param))
    }

    /**
     * Returns true only when the service call did not throw; the return inside run leaves the
     * whole function from within the try.
     */
    private fun sendAxonEvent(eventName: String, eventData: Map<String, String>?): Boolean {
        return try {
            val appLovinSdk = sdk ?: run {
                LogTool.w(TAG, "TKProviderAxon: AppLovinSdk instance is null, cannot send event '$eventName'.")
                return false
            }
            // A null or empty map uses the no-data overload.
            if (eventData.isNullOrEmpty()) {
                appLovinSdk.eventService.trackEvent(eventName)
            } else {
                appLovinSdk.eventService.trackEvent(eventName, eventData)
            }
            LogTool.i(TAG, "TKProviderAxon: sent event '$eventName' with data: $eventData")
            true
        } catch (e: Exception) {
            LogTool.e(TAG, "TKProviderAxon: failed to send event '$eventName': ${e.message}")
            false
        }
    }

    private fun buildEventDataWithAliases(eventName: String, param: JsonObject?): Map<String, String>? {
        if (param == null || param.size() == 0) return null
        val eventData = LinkedHashMap<String, String>()

        if (eventName == "level_start") {
            // "value" wins over "level": {"value": "3", "level": "9"} gives "3". If "value" exists
            // but is not a primitive, "level" is not tried and the event is skipped.
            val level = if (param.has("value")) param.get("value").takeIf { it.isJsonPrimitive }?.asString
            else if (param.has("level")) param.get("level").takeIf { it.isJsonPrimitive }?.asString
            else null
            val normalized = normalizeNumericValue(level)
            if (normalized != null) {
                eventData["value"] = normalized
                mergeParamsToEventData(eventData, param, excludeKeys = setOf("value", "level"))
            } else {
                LogTool.w(TAG, "TKProviderAxon: event '$eventName' requires numeric 'value' or 'level', skipping.")
            }
        } else {
            // Events other than level_start copy every usable param with no numeric check.
            mergeParamsToEventData(eventData, param)
        }

        return if (eventData.isEmpty()) null else eventData
    }

    private fun resolveResourceType(params: JsonObject?): String? {
        if (params == null) return null
        val raw = when {
            // "resource_type" is checked before "resourceType"; if it is present but not a
            // primitive, the result is null and the alias is not consulted.
            params.has("resource_type") -> params.get("resource_type").takeIf { it.isJsonPrimitive }?.asString ?: return null
            params.has("resourceType") -> params.get("resourceType").takeIf { it.isJsonPrimitive }?.asString ?: return null
            else -> return null
        }
        // "gems" becomes "GEMS" and is kept, while "gold" is not in the allowed set and yields
        // null.
        val upper = raw.uppercase(Locale.ROOT)
        return if (upper in ALLOWED_RESOURCE_TYPES) upper else null
    }

    private fun normalizeNumericValue(rawValue: String?): String? {
        // Surrounding whitespace is ignored: " 7 " normalizes to "7".
        val trimmed = rawValue?.trim() ?: ""
        if (trimmed.isEmpty()) return null
        // "-2.5" and "12" pass; "1e3", ".5", "5." and "+4" fail.
        return if (trimmed.matches(NUMERIC_VALUE_PATTERN)) trimmed else null
    }

    /**
     * Keys already in eventData are skipped, so entries the caller set first always win.
     * Primitives use asString (true becomes "true"), arrays and objects become JSON text, and JSON
     * nulls are left out. A key that fails to convert is logged and skipped without stopping the
     * loop.
     */
    private fun mergeParamsToEventData(
        eventData: MutableMap<String, String>,
        params: JsonObject?,
        excludeKeys: Set<String> = emptySet(),
    ) {
        if (params == null || params.size() == 0) return
        for (key in params.keySet()) {
            if (key in excludeKeys || eventData.containsKey(key)) {
                continue
            }
            try {
                val element = params.get(key)
                if (element.isJsonNull) continue
                val stringValue = if (element.isJsonPrimitive) {
                    element.asString
                } else {
                    element.toString()
                }
                eventData[key] = stringValue
            } catch (e: Exception) {
                LogTool.w(TAG, "TKProviderAxon: failed to convert param '$key' to string: ${e.message}")
            }
        }
    }

    private fun convertParamsToEventData(params: JsonObject?): Map<String, String>? {
        if (params == null || params.size() == 0) return null
        val eventData = LinkedHashMap<String, String>()
        mergeParamsToEventData(eventData, params)
        // Returns null instead of an empty map, for example when every value was JSON null, so
        // sendAxonEvent takes the no-data path.
        return if (eventData.isEmpty()) null else eventData
    }

    companion object {
        private const val TAG = "tortanix"

        /**
         * Names allowed through trackEvent without value checks; level_start also appears in
         * EVENTS_WITH_VALUE, which is checked first.
         */
        private val ALLOWED_RAW_EVENTS = setOf(
            "rewarded_ad_opportunity",
            "level_start",
            "energy_depleted",
            "use_prop",
            "game_shop_enter",
            "login",
            "search",
            "generate_lead",
            "product_review",
            "account_verification_start",
            "account_verification_complete",
        )

        /**
         * Names whose generic trackEvent data is built by buildEventDataWithAliases and skipped
         * when that returns null.
         */
        private val EVENTS_WITH_VALUE = setOf(
            "level_start",
            "level_complete",
            "virtual_resource_transaction",
        )

        /**
         * An optional minus, digits, then an optional fraction with at least one digit.
         */
        private val NUMERIC_VALUE_PATTERN = Regex("^-?\\d+(?:\\.\\d+)?$")

        /**
         * Matched against the input after it is uppercased with Locale.ROOT.
         */
        private val ALLOWED_RESOURCE_TYPES = setOf(
            "COINS",
            "GEMS",
            "ENERGY",
            "HEARTS",
            "XP",
            "TOKENS",
            "KEYS",
            "MATERIALS",
            "TICKETS",
            "OTHER",
        )
    }
}
