// Stand-in for the Fyber Marketplace SDK's full-screen controller: show plays the spot's ready ad once
// (impression, the video to its end), then after AdFill.SHOW_MILLIS dismisses it.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import adstandin.AdFill;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private static final int VIDEO_SECONDS = 15;

    private final List<InneractiveFullscreenVideoContentController> contentControllers = new ArrayList<>();
    private InneractiveFullscreenAdEventsListener eventsListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        contentControllers.add(controller);
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        this.eventsListener = listener;
    }

    /**
     * The activity argument is ignored: where the Fyber SDK opens its own full-screen activity,
     * this stub only fires the events on the main looper.
     */
    public void show(Activity activity) {
        AdFill.post(() -> {
            InneractiveFullscreenAdEventsListener listener = eventsListener;
            if (!spot.takeReady()) {
                if (listener != null) listener.onAdEnteredErrorState(spot, new AdDisplayError("Ad is not ready"));
                return;
            }
            if (listener != null) listener.onAdImpression(spot);
            for (InneractiveFullscreenVideoContentController content : contentControllers) {
                // Progress is reported once, already at the end, where a real player reports it
                // repeatedly during playback.
                if (content.eventsListener != null) content.eventsListener.onProgress(VIDEO_SECONDS, VIDEO_SECONDS);
            }
            AdFill.afterShow(() -> {
                for (InneractiveFullscreenVideoContentController content : contentControllers) {
                    if (content.eventsListener != null) content.eventsListener.onCompleted();
                }
                if (listener != null) listener.onAdDismissed(spot);
            });
        });
    }
}
