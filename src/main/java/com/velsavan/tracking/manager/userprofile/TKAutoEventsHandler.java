/*
 * Fetches the user profile from the server once, on a background thread. When that profile marks
 * the user as payback, it sends every tracking event the profile lists, each tagged with
 * registrationMethod "payback". checkAndSendAutoEvents is the entry point. isSending stops a
 * second task from being submitted while one is still queued. isAutoSent stops all later work once
 * a valid profile has loaded. sendEventByTrigger sends each trigger through TKManager, either as a
 * once-only event or as a regular event.
 */
package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.utils.JsonObjectBuilder;

public class TKAutoEventsHandler {

    private Context context;

    /**
     * Set true once a valid profile has loaded, even for a non-payback user, so later calls do
     * nothing; a missing or invalid profile leaves it false so a later call tries again.
     */
    private boolean isAutoSent = false;
    /**
     * True only from task submission until the task starts running, so it blocks duplicate
     * submissions while one is queued.
     */
    private boolean isSending = false;

    public TKAutoEventsHandler(Context context) {
        this.context = context;
    }

    public void checkAndSendAutoEvents() {

        if(isAutoSent || isSending){
            LogTool.d("tortanix","checkAndSendAutoEvents, skip because already sent auto events.");
            return;
        }
        isSending = true;

        // use a new task to do this job since it would send a new http request to server
        ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // Cleared as soon as the task runs; from here on only isAutoSent prevents repeats.
                isSending = false;
                // Checked again because an earlier task may have set the flag after this task was
                // submitted.
                if (isAutoSent) {
                    LogTool.d("tortanix","checkAndSendAutoEvents, skip because already sent auto events.");
                    return;
                }

                TKUserProfileReader.TKUserProfile profile = new TKUserProfileReader(context).loadUserProfile();
                if (profile != null && profile.isValid()) {
                    LogTool.d("tortanix", "Loaded user profile: " + profile.toString());
                } else {
                    LogTool.e("tortanix", "Failed to load user profile.");
                    return;
                }

                // Set before the payback check so a non-payback profile also ends further
                // fetching.
                isAutoSent = true;

                if (!profile.payback) {
                    LogTool.d("tortanix", "TKUserProfileAutoEvents.checkAndSendAutoEvents, is not payback, skip. " + profile.toString());
                    return;
                }

                // Each listed trigger produces one event, in list order.
                for (TKUserProfileReader.TKEventTrigger trigger : profile.events) {
                    sendEventByTrigger(trigger);
                }

            }
        });
    }

    private void sendEventByTrigger(TKUserProfileReader.TKEventTrigger trigger){
        if (trigger == null) {
            LogTool.e("tortanix","sendEventByTrigger, invalid parameter of trigger.");
            return;
        }

        // Triggers flagged only_once go through trackOnlyOnceEvent and all others through
        // trackEvent; both carry the same registrationMethod parameter.
        if (trigger.only_once) {
            TKManager.getInstance().trackOnlyOnceEvent(trigger.event_name, new JsonObjectBuilder().addKeyValue("registrationMethod","payback").build());
        } else {
            TKManager.getInstance().trackEvent(trigger.event_name,new JsonObjectBuilder().addKeyValue("registrationMethod","payback").build());
        }
    }
}
