package com.velsavan.ad.common

import com.velsavan.core.ZenApp

/**
 * Addresses of the ad module's servers. They are read from ZenApp's ServerInfo, whose addresses
 * follow the zen.server setting.
 */
object Configs {
    /** The ad config API: answers the ad config for a device's info. */
    fun getAdConfigApiUrl(): String = ZenApp.serverInfo.adConfigServerUrl + "/api3/get_ad_config"
}
