package com.brilano.tracking;

/** A receiver of the game's tracking events, registered with TortaNix.AddTrackingProviders. */
public interface ITrackingProvider {
    /** params: the event's properties as a JSON object, or null/empty for none. */
    void trackEvent(String eventName, String params);
}
