package com.velsavan.tracking.manager.useract;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

/**
 * Reads the user act events that the tracking server holds for a user and tracks each of them
 * once (per name and version).
 */
public class TKUserActEventsHandler {
    private final Context context;

    public TKUserActEventsHandler(Context context) {
        this.context = context;
    }

    public void checkAndSendUserActEvents(String userId) {
        // the request is sent synchronously, so it runs on the executor
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            try {
                TKUserActEventsReader.TKUserActEventsResponse response = new TKUserActEventsReader(context).loadUserActEvents(userId);
                if (response == null || !response.isValid() || response.events == null) {
                    LogTool.e("tortanix", "checkAndSendUserActEvents, no valid user act events for user: %s, resp: %s", userId, response);
                    return;
                }
                for (TKSDKEvent event : response.events) {
                    TKManager.getInstance().getEventDispatcher().trackSDKEvent(event, true);
                }
            } catch (Exception e) {
                LogTool.e("tortanix", "checkAndSendUserActEvents failed: %s", e.getLocalizedMessage());
            }
        });
    }
}
