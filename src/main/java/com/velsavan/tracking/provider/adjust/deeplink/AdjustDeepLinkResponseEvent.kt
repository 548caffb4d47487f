package com.velsavan.tracking.provider.adjust.deeplink

/**
 * Posted (sticky) with the deferred deep link that Adjust resolved; "" when there is none.
 */
class AdjustDeepLinkResponseEvent(val deeplink: String)
