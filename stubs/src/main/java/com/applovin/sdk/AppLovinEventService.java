// Stand-in for the AppLovin SDK's event service (Axon events): records each tracked event in order,
// so that a run or a test can read them (getTrackedEvents).
package com.applovin.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppLovinEventService {
    public static class TrackedEvent {
        public final String name;
        public final Map<String, String> parameters;

        TrackedEvent(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return name + parameters;
        }
    }

    private final List<TrackedEvent> trackedEvents = new ArrayList<>();

    public void trackEvent(String name) {
        trackEvent(name, Collections.emptyMap());
    }

    public synchronized void trackEvent(String name, Map<String, String> parameters) {
        TrackedEvent event = new TrackedEvent(name, Collections.unmodifiableMap(new LinkedHashMap<>(parameters)));
        trackedEvents.add(event);
        Log.i(AppLovinSdk.TAG, "trackEvent " + event);
    }

    public synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
