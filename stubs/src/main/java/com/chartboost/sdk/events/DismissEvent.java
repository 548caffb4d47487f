// Stand-in for the Chartboost SDK's DismissEvent.
package com.chartboost.sdk.events;

public class DismissEvent extends AdEvent {
    public DismissEvent(String location) {
        super(location);
    }
}
