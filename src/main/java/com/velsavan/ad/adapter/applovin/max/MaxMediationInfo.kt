/*
 * Exposes a MAX ad's network, placement, creative, waterfall, format and revenue through
 * ZMediationInfo, returning an empty string or 0.0 wherever maxAd or the field is null.
 */
package com.velsavan.ad.adapter.applovin.max

import com.applovin.mediation.MaxAd
import com.velsavan.ad.model.ZMediationInfo

/**
 * AppLovin MAX 广告源的 ZMediationInfo 适配器。
 */
class MaxMediationInfo(val ad: MaxAd) : ZMediationInfo {

    /**
     * The getters read this mutable copy rather than ad, so reassigning it, including to null,
     * changes what each of them returns.
     */
    var maxAd: MaxAd? = null

    init {
        maxAd = ad
    }

    override fun getProvider(): String = "max"

    override fun getNetworkName(): String =
        maxAd?.networkName ?: ""

    override fun getNetworkPlacementId(): String =
        maxAd?.adUnitId ?: ""

    override fun getCreativeId(): String =
        maxAd?.creativeId ?: ""

    override fun getAdReviewCreativeId(): String =
        maxAd?.adReviewCreativeId ?: ""

    override fun getWaterfallName(): String =
        maxAd?.waterfall?.name ?: ""

    override fun getAdFormat(): String =
        maxAd?.format?.displayName ?: ""

    override fun getRevenue(): Double =
        maxAd?.revenue ?: 0.0
}
