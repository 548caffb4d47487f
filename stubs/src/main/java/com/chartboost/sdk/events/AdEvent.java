// Stand-in for the Chartboost SDK's ad events: each names the ad's location.
package com.chartboost.sdk.events;

public class AdEvent {
    private final String location;

    public AdEvent(String location) {
        this.location = location;
    }
}
