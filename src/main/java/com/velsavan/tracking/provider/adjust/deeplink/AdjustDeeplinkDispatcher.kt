package com.velsavan.tracking.provider.adjust.deeplink

import com.velsavan.core.LogTool
import com.velsavan.tracking.provider.adjust.TKAdjustListener
import org.greenrobot.eventbus.Subscribe

/**
 * Hands Adjust's deferred deep link to the app's TKAdjustListener, also when the link came before
 * the listener was set.
 */
class AdjustDeeplinkDispatcher(private val tkAdjustListener: TKAdjustListener?) {

    @Subscribe(sticky = true)
    fun onDeepLinkResponse(event: AdjustDeepLinkResponseEvent) {
        LogTool.d("tortanix", "AdjustDeeplinkDispatcher, deferred deep link: %s", event.deeplink)
        tkAdjustListener?.onDeeplinkResponse(event.deeplink)
    }
}
