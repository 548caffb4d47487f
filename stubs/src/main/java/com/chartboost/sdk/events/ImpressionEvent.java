// Stand-in for the Chartboost SDK's ImpressionEvent.
package com.chartboost.sdk.events;

public class ImpressionEvent extends AdEvent {
    public ImpressionEvent(String location) {
        super(location);
    }
}
