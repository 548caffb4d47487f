/*
 * Captures one tracked event for the debug log and turns each JSON parameter group into its text
 * form when the record is built, so the record holds only strings, the recorder model and a time.
 * The two factories share the package-private constructor: createEventLog leaves the standard
 * parameters null, and createStandardEventLog keeps them.
 */
package com.velsavan.tracking.manager.debug;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

import java.io.Serializable;

/**
 * One tracked event as the debug log keeps it; the parameters are kept as JSON text.
 */
public class TKDebugEventLog implements Serializable {
    public final String provider;
    public final TKEventRecorderModel recorderModel;
    public final String eventName;
    public final String standardParams;
    public final String commonParams;
    public final String params;
    public final long timestamp;

    TKDebugEventLog(String provider, TKEventRecorderModel recorderModel, String eventName, JsonObject standardParams,
                    JsonObject commonParams, JsonObject params) {
        this.provider = provider;
        this.recorderModel = recorderModel;
        this.eventName = eventName;
        // A missing group stays null rather than becoming text, and because toString() runs here,
        // later changes to a caller's JsonObject do not reach this record.
        this.standardParams = standardParams == null ? null : standardParams.toString();
        this.commonParams = commonParams == null ? null : commonParams.toString();
        this.params = params == null ? null : params.toString();
        // This is the time the record was built, in epoch milliseconds, not a time the event
        // itself carries.
        this.timestamp = System.currentTimeMillis();
    }

    public static TKDebugEventLog createEventLog(String provider, TKEventRecorderModel recorderModel, String eventName,
                                                 JsonObject commonParams, JsonObject params) {
        return new TKDebugEventLog(provider, recorderModel, eventName, null, commonParams, params);
    }

    public static TKDebugEventLog createStandardEventLog(String provider, TKEventRecorderModel recorderModel, String eventName,
                                                         JsonObject standardParams, JsonObject commonParams, JsonObject params) {
        return new TKDebugEventLog(provider, recorderModel, eventName, standardParams, commonParams, params);
    }
}
