package com.velsavan.tracking.model.po;

import java.io.Serializable;

/**
 * One recorder of an event (tracking_config.json "recorderGroup"): the provider that records it,
 * with the provider's own event token and, for level events, the level it is bound to.
 */
public class TKEventRecorderModel implements Serializable {
    public String provider;
    public String eventToken;
    public int level;

    @Override
    public String toString() {
        return "TKEventRecorderModel{provider='" + provider + "', eventToken='" + eventToken + "', level=" + level + "}";
    }
}
