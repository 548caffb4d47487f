package com.velsavan.tracking.manager;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.message.AdRevenuePaidBase;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns the framework's events into tracking work: ad revenue goes to the LTV recorder, and a new
 * user id or Adjust id lets the user profile (payback events) be read. Not sticky: the ids set
 * before TKManager registers this are read by its own start-up check.
 */
public class TKManagerEventSender {
    private final TKEventDispatcher eventDispatcher;

    public TKManagerEventSender(Context context, TKManager manager, TKEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAdRevenuePaid(AdRevenuePaidBase message) {
        eventDispatcher.trackOnAdRevenuePaid(message.getRevenue());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserIdUpdated(ZenRuntimeProperties.RuntimeUserIdUpdated event) {
        LogTool.d("tortanix", "TKManagerEventSender, user id updated: %s", event.userId);
        eventDispatcher.checkAndSendAutoEvent();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAdjustIdUpdated(ZenRuntimeProperties.RuntimeAdjustIdUpdated event) {
        LogTool.d("tortanix", "TKManagerEventSender, adjust id updated: %s", event.adjustId);
        eventDispatcher.checkAndSendAutoEvent();
    }
}
