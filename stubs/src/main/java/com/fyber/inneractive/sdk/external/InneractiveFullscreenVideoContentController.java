// Stand-in for the Fyber Marketplace SDK's video content controller (its video events listener).
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    VideoContentListener eventsListener;

    public void setEventsListener(VideoContentListener listener) {
        this.eventsListener = listener;
    }
}
