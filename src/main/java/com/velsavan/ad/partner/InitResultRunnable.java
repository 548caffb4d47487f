/*
 * Finishes one partner's initialization using the partner and listener held by an InitCallback. If
 * no success has been recorded yet, it stores the elapsed seconds since initStartTime and the
 * result. On success it posts a PartnerIsReadyMessage to the default EventBus, and in either case
 * it logs the outcome. The listener is then notified through dispatchInitResult. If a success was
 * already recorded, only that notification happens.
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.message.PartnerIsReadyMessage;
import com.velsavan.core.LogTool;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Records a partner's initialization result and notifies the init listener.
 */
public class InitResultRunnable implements Runnable {

    private final InitCallback callback;
    private final boolean success;

    public InitResultRunnable(InitCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        // A recorded failure does not take this branch, so a later successful result still
        // overwrites it.
        if (callback.partner.initSucceeded) {
            // a successful result is already recorded; only notify the listener
            callback.partner.dispatchInitResult(callback.listener, success);
        } else {
            Date now = new Date();
            // The long division by 1000 happens before the float cast, so the value is whole
            // seconds: 2500 ms elapsed gives 2.0.
            callback.partner.initDurationSeconds = (float)((now.getTime() - callback.partner
                    .initStartTime.getTime()) / 1000);
            callback.partner.initSucceeded = success;
            if (success) {
                EventBus.getDefault().post(new PartnerIsReadyMessage(callback.partner));
            }
            LogTool.i("tortanix", "Partner: " + callback.partner.adPartner.name
                    + " initialized with result: " + callback.partner.initSucceeded
                    + ", initialization used time: " + callback.partner.initDurationSeconds);
            callback.partner.dispatchInitResult(callback.listener, success);
        }
    }
}
