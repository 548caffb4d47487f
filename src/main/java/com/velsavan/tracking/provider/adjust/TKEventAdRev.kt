/*
 * Extension properties read ad revenue details from a TKEvent's parameters JSON. Most of them read
 * the mediationInfo object inside it and give null when that object or the key is missing.
 */
package com.velsavan.tracking.provider.adjust

import com.google.gson.JsonObject
import com.velsavan.tracking.model.po.TKEvent

val TKEvent.mediationInfo: JsonObject?
    get() {
        return parameters?.getAsJsonObject("mediationInfo")
    }

val TKEvent.mediationProvider: String?
    get() {
        return mediationInfo?.get("provider")?.asString
    }

val TKEvent.adNetwork: String?
    get() {
        return mediationInfo?.get("networkName")?.asString
    }

val TKEvent.revenue: Double
    get() {
        // A missing revenue reads as 0.0, not null.
        return mediationInfo?.get("revenue")?.asDouble ?: 0.0
    }

val TKEvent.creativeId: String?
    get() {
        return mediationInfo?.get("creativeId")?.asString
    }

val TKEvent.adReviewCreativeId: String?
    get() {
        return mediationInfo?.get("adReviewCreativeId")?.asString
    }

val TKEvent.placement: String?
    get() {
        return mediationInfo?.get("adUnitId")?.asString
    }

val TKEvent.unit: String?
    get() {
        // Reads adunit from parameters directly, not from mediationInfo.
        return parameters.get("adunit")?.asString
    }

val TKEvent.source: String?
    get() {
        // Matching is exact and case-sensitive, so a null, differently cased or unknown provider
        // maps to publisher_sdk.
        return when {
            this.mediationProvider.equals("max") -> "applovin_max_sdk"
            this.mediationProvider.equals("tradplus") -> "tradplus_sdk"
            this.mediationProvider.equals("admob") -> "admob_sdk"
            else -> "publisher_sdk"
        }
    }
