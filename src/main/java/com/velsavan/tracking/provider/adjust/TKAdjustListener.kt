package com.velsavan.tracking.provider.adjust

/**
 * Told the deferred deep link that Adjust resolves for this install.
 */
interface TKAdjustListener {
    fun onDeeplinkResponse(s: String)
}
