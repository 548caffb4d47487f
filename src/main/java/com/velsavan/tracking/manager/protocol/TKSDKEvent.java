package com.velsavan.tracking.manager.protocol;

/**
 * An event the tracking server asks the SDK to send (user act events, LTV thresholds): one message
 * per provider that records it. Name and version key the only-once record.
 */
public class TKSDKEvent {
    public String name;
    public int version;
    public TKSDKEventMessage facebook;
    public TKSDKEventMessage adjust;
    public TKSDKEventMessage firebase;
    public TKSDKEventMessage in_house;

    @Override
    public String toString() {
        return "TKSDKEvent{name='" + name + "', version=" + version + "}";
    }
}
