// Stand-in for the Chartboost SDK's ExpirationEvent.
package com.chartboost.sdk.events;

public class ExpirationEvent extends AdEvent {
    public ExpirationEvent(String location) {
        super(location);
    }
}
